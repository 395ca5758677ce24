// Stand-in for a Vuforia target database (the .xml half of a device database). Reads the target
// names of the <ObjectTarget name="..."/> and <ImageTarget name="..."/> elements.
package com.vuforia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class DataSet
{
    public final List<String> targets = new ArrayList<>();

    // null when the file is missing or not readable XML
    public static DataSet load(File xml)
    {
        // Static, and gives null on failure here, whereas Vuforia's DataSet.load is an instance
        // method that takes a path and a storage type and returns a boolean.
        if (xml == null || !xml.exists())
            return null;
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
            DataSet ds = new DataSet();
            for (String tag : new String[] {"ObjectTarget", "ImageTarget"})
            {
                NodeList nl = doc.getElementsByTagName(tag);
                for (int i = 0; i < nl.getLength(); i++)
                {
                    String name = ((Element) nl.item(i)).getAttribute("name");
                    if (!name.isEmpty())
                        ds.targets.add(name);
                }
            }
            return ds;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public boolean contains(String name)
    {
        return targets.contains(name);
    }
}
