/*
 * Edits a line-based key/value text file. The constructor reads the whole file into a list of
 * lines, setValue replaces the first line whose key matches or appends a new one, and save writes
 * the lines back joined by newlines. A file that could not be read starts as empty content, and if
 * it exists save refuses to overwrite it.
 */
package com.brarano.pi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class WaPiConfUtil {
    List<String> items;
    String splitter;
    String file;
    boolean unreadable = false;

    public WaPiConfUtil(String file, String splitter) {
        this.file = file;
        this.splitter = splitter;
        String content = "";

        try {
            InputStream in = new FileInputStream(file);
            byte[] allBytes = new byte[in.available()];

            in.read(allBytes);
            content = new String(allBytes, "UTF-8");
            in.close();
        }
        catch (Exception e) {
            System.out.println(String.format("Read file error: [%s] %s -> Create a new file", file, e.getMessage()));
            // a file that exists but cannot be read is not overwritten by save
            unreadable = new File(file).exists();
        }
        // Empty content yields one empty line, so a new file starts with a blank line. A trailing
        // newline in the file produces no extra item, and save adds exactly one back.
        String[] items = content.split("\n");
        this.items = new ArrayList<String>();
        for (String item : items) {
            this.items.add(item);
        }
    }

    public void setValue(String key, String value) {
        boolean found = false;

        for (int i = 0; i < items.size(); ++i) {
            // The splitter is used as a regex here but inserted literally below. A line with an
            // empty value, such as "key=", keeps its empty second part.
            String[] item = items.get(i).split(splitter, -1);

            if (item.length >= 2) {
                // Only the trimmed key is compared, and everything after the first splitter is
                // replaced. With "=", the line "a = b=c" and key "a" becomes "a =" followed by the
                // new value.
                if (item[0].trim().compareTo(key) == 0) {
                    items.set(i, item[0] + splitter + value);
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            items.add(key + splitter + value);
        }
    }

    /**
     * Returns false without writing when the file existed but was unreadable, and also when the
     * write fails.
     */
    public boolean save() {
        if (unreadable) {
            System.out.println(String.format("Save failed: %s could not be read", file));
            return false;
        }
        try {
            OutputStream os = new FileOutputStream(file);

            os.write((items.stream().collect(Collectors.joining("\n")) + "\n").getBytes("UTF-8"));
            os.close();
            return true;
        }
        catch (Exception e) {
            System.out.println(String.format("Save failed: %s", e.getMessage()));
        }
        return false;
    }
}
