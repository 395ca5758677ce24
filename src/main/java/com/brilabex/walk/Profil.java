/*
 * Draws the elevation profile of the GPX's selected line into a new bitmap and sets it on the
 * given ImageView. By default distance runs to the right and altitude runs up; when rotate is set,
 * distance runs down and altitude runs to the right. The view, scroll container, base size and
 * rotate flag must be set before show, and a show with scale 0 sets the zoom bounds read through
 * the getters. Each show leaves its geometry (dy, scaley, largeur) and the stage scroll target msy
 * in fields. getPOI uses these to hit-test taps on markers, and scroll uses them to move the
 * container.
 */
package com.brilabex.walk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;

import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Misc;

public class Profil {
	
	protected Activity activity;
	
	private int backgroundcolor;
	
	/**
	 * Current bitmap size in pixels, recomputed by each show call, and the base size from setlh
	 * that every call starts from.
	 */
	private int largeur, hauteur, largeurbase, hauteurbase;
	/**
	 * Zoom bounds are set only by a show with scale 0; currentscalerelief is the factor applied by
	 * the most recent show.
	 */
	private float minscalerelief, maxscalerelief, currentscalerelief;
	/**
	 * dy is the pixel margin at each end of the distance axis. scalex is pixels per metre of
	 * altitude and scaley is pixels per distance unit, in both layouts whatever the axis names
	 * suggest.
	 */
	private float dy, scalex, scaley;
	private ImageView iv;
	private View scroll;
	/**
	 * Track point nearest to the special location. It is only assigned when a location lies within
	 * 1000 of the track and is never cleared, so once set it stays set across later show calls.
	 */
	private Waypoint proche=null;
	/**
	 * Pixel offset along the distance axis of the start of the stage holding proche, or 0 when
	 * proche is null; scroll uses it as its target.
	 */
	private int msy;
	private boolean rotate;
	
	public Profil(Activity activity) {
		this.activity=activity;
	}

	public void setBackgroundcolor(int color) {
		this.backgroundcolor = color;
	}
	
	public void setiv(ImageView iv) {
		this.iv=iv;
	}
	
	public void setscroll(View scroll) {
		this.scroll=scroll;
	}
	
	public void setrotate(boolean _rotate) {
		this.rotate=_rotate;
	}
	
	/**
	 * Base size before stage stretching and zoom; both drawing methods start from it on each call.
	 */
	public void setlh(int l, int h) {
		this.largeurbase = l;
		this.hauteurbase = h;
	}
	
	public Waypoint getproche() {
		return proche;
	}
	
	public int getmsy() {
		return msy;
	}
	
	public float getminscale() {
		return minscalerelief;
	}
	
	public float getmaxscale() {
		return maxscalerelief;
	}
	
	public float getcurrentscale() {
		return currentscalerelief;
	}
	
	/**
	 * Returns the marker whose label band contains the tap, or null. The band spans givesize(15)
	 * either side of the marker's position along the distance axis and starts at
	 * largeur-givesize(70) across, which is where showrotate writes altitude labels.
	 */
	public Waypoint getPOI(GPX gpx, int x, int y) {
		if (gpx.trk==null) return null;
		if (gpx.trk[0].seg==null) return null;
		if (gpx.trk[0].seg[0].wpt==null) return null;
		Waypoint wpt[] = gpx.givelineselected().wpt;
		// This local msy shadows the field, so hit-testing leaves the stage scroll target
		// unchanged; -1 marks that no marker has been kept yet.
		int msy=-1;
		for (int i=0; i<wpt.length; i++) {
			if (!wpt[i].hascomment() && i!=0 && i!=wpt.length-1) continue;
			// Must apply the same marker rule as the drawing loops (commented, first or last
			// point, at least givesize(30) after the previous kept marker), so a tap only finds
			// markers that were drawn, from the first waypoint's distance as showrotate draws
			// them. It relies on dy, scaley and largeur from the last show call.
			if (msy>=0 && (int)(dy+(wpt[i].distance-wpt[0].distance)*scaley)-msy<Misc.givesize(30)) continue;
			msy=(int)(dy+(wpt[i].distance-wpt[0].distance)*scaley);
			if (y>=msy-Misc.givesize(15) && y<=msy+Misc.givesize(15) && x>=largeur-Misc.givesize(70)) return wpt[i];
		}
		return null;
	}
	
	/**
	 * Returns false without touching the view when the GPX has no segments; otherwise it redraws
	 * everything and returns true.
	 */
	public boolean show(float scale, GPX gpx, Location specialLocation) {
		
		if (rotate) return showrotate(scale, gpx, specialLocation);
		
		if (gpx.nbsegs()==0) return false;
		Waypoint wpt[] = gpx.givelineselected().wpt;
		largeur = largeurbase;
		hauteur = hauteurbase;
		
		int nbetape = gpx.nbetape();
		
		// Multi-stage tracks get a wider bitmap. With a base width of 800, 3 stages give 800*3*3/4
		// = 1800, 6 stages give 800*6/2 = 2400, and 12 stages give 3200; multiplying before
		// dividing keeps integer truncation small.
		if (nbetape>1) {
			if (nbetape>=2 && nbetape<5) { largeur=largeur*nbetape*3/4;	} else 
			if (nbetape>=5 && nbetape<10) { largeur=largeur*nbetape/2; } else largeur=largeur*nbetape/3;			
		}
		
		// Scale 0 means a fresh layout, and minscale is the factor that shrinks the stretched
		// width back to the base width. Zoom only stretches the width, so area grows linearly with
		// scale; any scale below maxscale keeps width*height under 8192*1024 pixels.
		if (scale==0) {
			minscalerelief = (float)largeurbase/largeur;
			maxscalerelief = 8192.0f*1024.0f/(hauteur*largeur)-0.1f;
			currentscalerelief=1.0f;
		} else {
			largeur=(int)(largeur*scale);
			currentscalerelief=scale;
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
		// The fallback params only serve to carry the size set below; the 30 by 30 is overwritten.
		if (params==null) params = new LayoutParams(30,30);
		params.width = largeur;
		params.height = hauteur;
		iv.setLayoutParams(params);

		Bitmap image = Bitmap.createBitmap(largeur, hauteur, Config.ARGB_4444); 
		image.eraseColor(backgroundcolor);
		Canvas canvas = new Canvas(image);
		
		// The clamp runs after the bitmap is created, so the bitmap keeps the requested width
		// while the axis and scale math below use the clamped one.
		if (largeur>canvas.getMaximumBitmapWidth()) largeur=canvas.getMaximumBitmapWidth();
		
		Paint paint = new Paint();
		paint.setColor(Color.BLACK); 
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5.0f);
		Paint paint_txt = new Paint();
		paint_txt.setColor(Color.BLACK); 
		paint_txt.setAntiAlias(true);
		paint_txt.setTextSize(Misc.givesize(10));
		
		double maxi=0;
		// mini starts at 10000, so it only moves when some altitude is lower.
		double mini=10000;
		for (int x=0; x<wpt.length; x++) {
			if (wpt[x].altitude>maxi) maxi=wpt[x].altitude;
			if (wpt[x].altitude<mini) mini=wpt[x].altitude;
		}
		// The floor drops below the lowest point by a third of the altitude range, is truncated to
		// a multiple of 100 and is kept at 0 or above. For points from 430 to 730, this gives
		// 430-100 = 330, then 300.
		double Tw=(maxi-mini)*5.0/3.0;
		mini=mini-Tw/5.0;
		mini=(int)(((float)mini)/100.0f)*100;
		if (mini<0) mini=0;
		float y0=Misc.givesize(20);
		dy=Misc.givesize(30);
		// The altitude axis spans the first of 500, 1000, 1500 or 2000 that exceeds the highest
		// point, else 4000, with a label every fifth of that span. Because mini is at least 0,
		// altitude-mini never exceeds maxi, so a profile below 4000 fits in hauteur less 1.5*y0.
		long limalti=500;
		float Si;
		if (maxi<limalti) { scalex = (hauteur-1.5f*y0)/(float)limalti; Si=100.0f; }
		else { limalti=1000; if (maxi<limalti) { scalex = (hauteur-1.5f*y0)/(float)limalti; Si=200.0f; }
		else { limalti=1500; if (maxi<limalti) { scalex = (hauteur-1.5f*y0)/(float)limalti; Si=300.0f; }
		else { limalti=2000; if (maxi<limalti) { scalex = (hauteur-1.5f*y0)/(float)limalti; Si=400.0f; } else { limalti=4000; scalex = (hauteur-1.5f*y0)/(float)limalti; Si=800.0f;} } } }
		// A point at distance d is drawn at dy+d*scaley, so a point at the last waypoint's
		// distance lands at largeur-dy.
		scaley = (largeur-2.0f*dy)/(float)wpt[wpt.length-1].distance;
		// dims is the distance covered by a fifth of Misc.height pixels, rounded down to a whole
		// multiple of its power-of-ten band. With Misc.height 1000 and scaley 0.05, dims is 4000
		// and s is 4000, labelled 4, 8, 12 km. Below 100 the rounding yields 0, hence the fallback
		// to 100.
		float dims = Misc.height/5.0f/scaley;
		float s;
		if (dims<1000) { s=100.0f*(float)((int)(dims/100.0f)); }
		else if (dims<10000) { s=1000.0f*(float)((int)(dims/1000.0f)); }
		else if (dims<100000) { s=10000.0f*(float)((int)(dims/10000.0f)); }
		else { s=100000.0f*(float)((int)(dims/100000.0f)); }
		if (s==0) s=100;
		
		canvas.drawRect(dy*2.0f/3.0f, y0*2.0f/3.0f, dy*2.0f/3.0f+4.0f, hauteur-y0*2.0f/3.0f, paint);
		canvas.drawText("m", dy/5.0f, y0, paint_txt);
		int i=0;
		// Altitude labels step up by Si from the floor until the next one would pass the top
		// margin.
		do {
			if (i*Si*scalex+y0>hauteur-y0) break;
			canvas.drawText(""+(int)(i*Si+mini), 0, hauteur-i*Si*scalex-y0, paint_txt);
			i++;
		} while (true);
    	canvas.drawRect(dy*2.0f/3.0f, hauteur-y0*2.0f/3.0f, largeur-dy*2.0f/3.0f, hauteur-y0*2.0f/3.0f-4.0f, paint);
		if (s<1000) canvas.drawText("m", largeur-dy, hauteur-y0/4.0f, paint_txt); else canvas.drawText("km", largeur-dy, hauteur-y0/4.0f, paint_txt);
		int x=1;
		// Distance labels start one step s from the origin and stop before the right margin; from
		// 1000 onwards they are written in km.
		do {
			if (dy+s*x*scaley>largeur-dy) break;
			if (s<1000) canvas.drawText(""+(int)(s*x), dy+s*x*scaley, hauteur-y0/4.0f, paint_txt); else canvas.drawText(""+(int)(s*x/1000), dy+s*x*scaley, hauteur-y0/4.0f, paint_txt);
			x++;
		} while (true);
		
		float yprec=0;
		float xprec=0;
		float xnew, ynew;
		// Fills under the profile with 1-pixel columns: one at each point, then one per pixel
		// between consecutive points at the linearly interpolated height. When two points share a
		// column the slope divides by zero, but the inner loop then never runs.
		for (int r=0; r<wpt.length; r++) {
			xnew=(float)(dy+wpt[r].distance*scaley);
			ynew=(float)(y0+(wpt[r].altitude-mini)*scalex);
			canvas.drawRect(xnew, hauteur-y0, xnew+1, hauteur-ynew, paint);
			if (r>0) {
				float a = (ynew-yprec)/(xnew-xprec);
				float x2=xprec;
				while (x2<xnew) {
					x2++;
					canvas.drawRect(x2, hauteur-y0, x2+1, hauteur-(ynew-a*(xnew-x2)), paint);
				}
			}
			xprec=xnew;
			yprec=ynew;
		}

    	// memo holds the x of the last marker drawn. Markers closer than givesize(30) to it are
    	// skipped, and getPOI repeats this rule so it matches the drawn markers.
    	int memo=-1;
		for (int r=0; r<wpt.length; r++) {
			if (wpt[r].hascomment() || r==0 || r==wpt.length-1) {
				if (memo>=0 && (int)(dy+wpt[r].distance*scaley)-memo<Misc.givesize(30)) continue;
				memo=(int)(dy+wpt[r].distance*scaley);
				canvas.drawRect((float)(dy+wpt[r].distance*scaley), hauteur-(float)(y0+(wpt[r].altitude-mini)*scalex), (float)(dy+wpt[r].distance*scaley+2), Misc.givesize(30), paint);
				Bitmap icon = wpt[r].displaypicto(gpx);
				if (icon!=null) canvas.drawBitmap(icon, null, new Rect((int)(dy+wpt[r].distance*scaley-Misc.givesize(15)), 20, (int)(dy+wpt[r].distance*scaley+Misc.givesize(15)), Misc.givesize(30)+20), null);
				canvas.drawText((int)wpt[r].altitude+" m", (float)(dy+wpt[r].distance*scaley)-Misc.givesize(12), Misc.givesize(70), paint_txt);
		 		if (wpt[r].name!=null) {
		 			// Drops one trailing character at a time until the text is narrower than
		 			// givesize(26), appending ... only when something was cut; an empty string has
		 			// zero width and ends the loop. Centring uses the width measured before the
		 			// ... is added.
		 			Rect bounds = new Rect();
		 			String temp=wpt[r].name;
		 			do {
				 		paint_txt.getTextBounds(temp, 0, temp.length(), bounds);
				 		if (bounds.width()<Misc.givesize(26)) {
				 			if (!temp.equalsIgnoreCase(wpt[r].name)) temp+="...";
				 			break;
				 		} else temp=temp.substring(0, temp.length()-1);
		 			} while (true);
			 		canvas.drawText(temp, (float)(dy+wpt[r].distance*scaley)-bounds.width()/2, 18, paint_txt);
		 		}
			}
		}

		Paint paint2;
		// trackdistance fills disttrack and the memoi, memoj and memok indices of the nearest
		// track point, which are read right after. The blue dot is drawn only when the location is
		// within 1000 of the track.
		if (specialLocation!=null && gpx.trackdistance(specialLocation.getLatitude(), specialLocation.getLongitude()) && gpx.disttrack<1000.0f) {
			paint2 = new Paint();
			paint2.setColor(Color.BLUE); 
			paint2.setAntiAlias(true);
			proche=gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[gpx.memok];
			canvas.drawCircle((float)(dy+proche.distance*scaley), hauteur-(float)(y0+(proche.altitude-mini)*scalex+Misc.givesize(6)), Misc.givesize(4), paint2);
		}

		iv.setImageBitmap(image);
		
		// Walks back from the nearest point to the last point with a nonzero etape, or to index 0,
		// and keeps its position as the scroll target, which is the start of the current stage.
		if (proche!=null) {
			int y=gpx.memok;
			while (y>0 && gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[y].etape==0) y--;
			msy=(int)(dy+gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[y].distance*scaley);
		} else msy=0;
		
		return true;
	}
	
	
	/**
	 * Same steps as show with the axes swapped: distance runs down the height and altitude across
	 * the width, and positions are measured from the first point's distance.
	 */
	private boolean showrotate(float scale, GPX gpx, Location specialLocation) {
		
		if (gpx.nbsegs()==0) return false;
		Waypoint wpt[] = gpx.givelineselected().wpt;
		largeur = largeurbase;
		
		int nbetape = gpx.nbetape();
		// Zero segments already returned above, so any positive count sets nbetape to 1 and the
		// height is not stretched by stages.
		if (gpx.nbsegs()>0) nbetape=1;
		
		hauteur = hauteurbase;
		if (nbetape>1) {
			if (nbetape>=2 && nbetape<5) { hauteur=hauteur*nbetape*3/4;	} else 
			if (nbetape>=5 && nbetape<10) { hauteur=hauteur*nbetape/2; } else hauteur=hauteur*nbetape/3;		
		}
		
		if (scale==0) {
			minscalerelief = (float)hauteurbase/hauteur;
			maxscalerelief = 8192.0f*1024.0f/(hauteur*largeur)-0.1f;
			currentscalerelief=1.0f;
		} else {
			hauteur=(int)(hauteur*scale);
			currentscalerelief=scale;
		}
		
		// A null LayoutParams fails instanceof, so fresh params are only ever created in the
		// RelativeLayout branch.
		if (iv.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iv.getLayoutParams();
			if (params==null) params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			params.width = largeur;
			params.height = hauteur;
			iv.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
			if (params==null) params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			params.width = largeur;
			params.height = hauteur;
			iv.setLayoutParams(params);
		}

		Bitmap image = Bitmap.createBitmap(largeur, hauteur, Config.ARGB_4444); 
		image.eraseColor(backgroundcolor);
		Canvas canvas = new Canvas(image);
		
		if (hauteur>canvas.getMaximumBitmapHeight()) hauteur=canvas.getMaximumBitmapHeight();
		
		Paint paint = new Paint();
		paint.setColor(Color.BLACK); 
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5.0f);
		Paint paint_txt = new Paint();
		paint_txt.setColor(Color.BLACK); 
		paint_txt.setAntiAlias(true);
		paint_txt.setTextSize(Misc.givesize(10));
		
		double maxi=0;
		double mini=10000;
		for (int x=0; x<wpt.length; x++) {
			if (wpt[x].altitude>maxi) maxi=wpt[x].altitude;
			if (wpt[x].altitude<mini) mini=wpt[x].altitude;
		}
		double Tw=(maxi-mini)*5.0/3.0;
		mini=mini-Tw/5.0;
		mini=(int)(((float)mini)/100.0f)*100;
		if (mini<0) mini=0;
		float y0=Misc.givesize(20);
		dy=Misc.givesize(30);
		long limalti=500;
		float Si;
		if (maxi<limalti) { scalex = (largeur-1.5f*y0)/(float)limalti; Si=100.0f; }
		else { limalti=1000; if (maxi<limalti) { scalex = (largeur-1.5f*y0)/(float)limalti; Si=200.0f; }
		else { limalti=1500; if (maxi<limalti) { scalex = (largeur-1.5f*y0)/(float)limalti; Si=300.0f; }
		else { limalti=2000; if (maxi<limalti) { scalex = (largeur-1.5f*y0)/(float)limalti; Si=400.0f; } else { limalti=4000; scalex = (largeur-1.5f*y0)/(float)limalti; Si=800.0f;} } } }
		scaley = (hauteur-2.0f*dy)/(float)(wpt[wpt.length-1].distance-wpt[0].distance);
		float dims = Misc.height/5.0f/scaley;
		float s;
		if (dims<1000) { s=100.0f*(float)((int)(dims/100.0f)); }
		else if (dims<10000) { s=1000.0f*(float)((int)(dims/1000.0f)); }
		else if (dims<100000) { s=10000.0f*(float)((int)(dims/10000.0f)); }
		else { s=100000.0f*(float)((int)(dims/100000.0f)); }
		if (s==0) s=100;
		
		canvas.drawRect(y0*2.0f/3.0f, dy*2.0f/3.0f, largeur-y0*2.0f/3.0f, dy*2.0f/3.0f+4.0f, paint);
		canvas.save();
		// rotate(90) makes text run top to bottom: a point drawn at (a, b) lands at (-b, a) on
		// screen. So y = -(i*Si*scalex+y0) puts each altitude label at x = y0+i*Si*scalex,
		// matching the profile below.
		canvas.rotate(90);
		canvas.drawText("m", dy/5.0f, -largeur+y0, paint_txt);
		int i=0;
		do {
			if (i*Si*scalex+y0>largeur-y0) break;
			canvas.drawText(""+(int)(i*Si+mini), 0, -i*Si*scalex-y0, paint_txt);
			i++;
		} while (true);
		canvas.restore();
    	canvas.drawRect(y0*2.0f/3.0f, dy*2.0f/3.0f, y0*2.0f/3.0f+4, hauteur-dy*2.0f/3.0f, paint);
		canvas.save();
		canvas.rotate(90);
		// In rotated space, (dy+s*x*scaley, -y0/4) lands at column y0/4 on the row of that
		// distance.
		if (s<1000) canvas.drawText("m", hauteur-dy, -y0/4.0f, paint_txt); else canvas.drawText("km", hauteur-dy, -y0/4.0f, paint_txt);
		int x=1;
		do {
			if (dy+s*x*scaley>hauteur-dy) break;
			if (s<1000) canvas.drawText(""+(int)(s*x), dy+s*x*scaley, -y0/4.0f, paint_txt); else canvas.drawText(""+(int)(s*x/1000), dy+s*x*scaley, -y0/4.0f, paint_txt);
			x++;
		} while (true);
		canvas.restore();
		
		float xprec=0;
		float yprec=0;
		float xnew, ynew;
		// Fills from the altitude axis at y0 to each point's altitude as 1-pixel rows,
		// interpolating row by row between consecutive points.
		for (int r=0; r<wpt.length; r++) {
			ynew=(float)(dy+(wpt[r].distance-wpt[0].distance)*scaley);
			xnew=(float)(y0+(wpt[r].altitude-mini)*scalex);
			canvas.drawRect(y0, ynew, xnew, ynew+1, paint);
			if (r>0) {
				float a = (xnew-xprec)/(ynew-yprec);
				float y2=yprec;
				while (y2<ynew) {
					y2++;
					canvas.drawRect(y0, y2, xnew-(ynew-y2)*a, y2+1, paint);
				}
			}
			xprec=xnew;
			yprec=ynew;
		}

    	int memo=-1;
		for (int r=0; r<wpt.length; r++) {
			if (wpt[r].hascomment() || r==0 || r==wpt.length-1) {
				double d=wpt[r].distance-wpt[0].distance;
				if (memo>=0 && (int)(dy+scaley*d)-memo<Misc.givesize(30)) continue;
				memo=(int)(dy+scaley*d);
				Bitmap icon = wpt[r].displaypicto(gpx);
				if (icon!=null) {
					// In rotated space this box maps to the rightmost givesize(30) pixels of the
					// bitmap, centred on the marker's row.
					Rect rc = new Rect((int)(dy+scaley*d-Misc.givesize(15)), -largeur, (int)(dy+scaley*d+Misc.givesize(15)), -largeur+Misc.givesize(30));
					canvas.save();
					canvas.rotate(90);
					canvas.drawBitmap(icon, null, rc, null);
					canvas.restore();
				}
				canvas.drawRect((float)(y0+(wpt[r].altitude-mini)*scalex), (float)(dy+scaley*d), largeur-Misc.givesize(30), (float)(dy+scaley*d+2), paint);
				// The altitude label starts at largeur-givesize(70), inside the band getPOI tests
				// for taps.
				canvas.drawText((int)wpt[r].altitude+" m", largeur-Misc.givesize(70), (float)(dy+scaley*d)-Misc.givesize(2), paint_txt);
				if (wpt[r].name!=null) {
					Rect rc=new Rect();
					paint_txt.getTextBounds(wpt[r].name, 0, wpt[r].name.length(), rc);
					// Names are right-aligned to end at largeur-givesize(33) and are not shortened
					// here.
					canvas.drawText(wpt[r].name, largeur-Misc.givesize(33)-rc.width(), (float)(dy+d*scaley)+Misc.givesize(8), paint_txt);
				}
			}
		}

		Paint paint2;
		if (specialLocation!=null && gpx.trackdistance(specialLocation.getLatitude(), specialLocation.getLongitude()) && gpx.disttrack<1000.0f) {
			paint2 = new Paint();
			paint2.setColor(Color.BLUE); 
			paint2.setAntiAlias(true);
			proche=gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[gpx.memok];
			canvas.drawCircle((float)(y0+(proche.altitude-mini)*scalex+Misc.givesize(6)), (float)(dy+(proche.distance-wpt[0].distance)*scaley), Misc.givesize(4), paint2);
		}

		iv.setImageBitmap(image);
		
		if (proche!=null) {
			int y=gpx.memok;
			while (y>0 && gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[y].etape==0) y--;
			// Measured from the first point's distance, the same way this method places every
			// point.
			msy=(int)(dy+(gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[y].distance-wpt[0].distance)*scaley);
		} else msy=0;
		
		return true;
	}
	
	
	/**
	 * scrolly is the focus offset inside the viewport, used for both orientations. memoscale is
	 * the zoom factor at which the current scroll position was taken.
	 */
	public void scroll(float scale, final float scrolly, final float memoscale) {
		// A scale of 0 scrolls to the current stage 100 ms later, once the view has had a chance
		// to take the new bitmap size.
		if (scale==0.0f) {
			if (getproche() != null) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (rotate) {
							if (scroll instanceof ScrollView) {
								ScrollView sv = (ScrollView)scroll;
								sv.smoothScrollTo(0,msy);
							}
						} else {
							HorizontalScrollView hsv = (HorizontalScrollView)scroll;
							hsv.smoothScrollTo(msy,0);
						}
					}
				},100);
			}
		} else {
			// Keeps the content point under scrolly fixed while zooming. With scrolly 200, scroll
			// 300, memoscale 1 and current scale 2, content point 500 becomes 1000, so the new
			// scroll is 1000-200 = 800.
			if (rotate) {
				if (scroll instanceof ScrollView) {
					ScrollView sv = (ScrollView)scroll;
					// recentre sur scrolly
					int msy =(int)((scrolly+sv.getScrollY())*getcurrentscale()/memoscale-scrolly);

					sv.scrollTo(0,msy);
				}
			} else {
				HorizontalScrollView hsv = (HorizontalScrollView)scroll;
				int msx = (int)((scrolly+hsv.getScrollX())*getcurrentscale()/memoscale-scrolly);
				hsv.scrollTo(msx,0);
			}
		}
	}
}
