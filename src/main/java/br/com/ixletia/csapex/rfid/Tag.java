/*
 * Collects tag strings in insertion order without duplicates and renders them as one
 * comma-separated string.
 */
package br.com.ixletia.csapex.rfid;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tag {

    private ArrayList<String> Tags = new ArrayList<>();

    /**
     * Returns the live list, so callers' additions bypass the duplicate check in setTags.
     */
    public List<String> getTags() {
        return Tags;
    }

    public String getTagsAsString()
    {
        String saida = "";
        for (int i = 0;i < this.Tags.size();i++)
        {
            // For tags A and B this builds "A,B," before the last comma is cut.
            saida = saida + Tags.get(i) + ",";
        }

        // Remove the trailing separator, if any tag was added
        if (!saida.isEmpty())
        {
            saida = saida.substring(0,saida.lastIndexOf(","));
        }

        return saida;
    }

    public void setTags(String strTags)
    {
        boolean aux = false;
        // A linear scan compares by content, so each add costs time proportional to the list size.
        for (int i = 0;i < this.Tags.size();i++)
        {
            if (TextUtils.equals(this.Tags.get(i), strTags))
            {
                aux = true;
            }
        }

        if (aux == false)
        {
            this.Tags.add(strTags);
        }

        Log.d("CLASSETAGS",strTags);
        Log.d("CLASSETAGS SIZE",String.valueOf(this.Tags.size()));
    }
}
