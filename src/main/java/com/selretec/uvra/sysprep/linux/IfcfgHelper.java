package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.StringQuoter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A simple helper for reading and writing an ifcfg file.
 * <p>ifcfg files follow the convention line with keys and values
 * separated by '='. The helper stores the keys and values in a
 * map for convenience.
 * <p>Spaces are preserved. For example,
 *  <pre>
 *  one = xentools
 *  </pre>
 * would appear in the map as an entry with key "one " and value " xentools".
 * 
 * <p> Empty lines or lines starting with '#' are ignored.
 * <p> An object of this type should be used with reading and parsing of the file
 * when the map is read and then both building of the file and updating the map
 * if updates to the map are desired.
 */
public class IfcfgHelper {
    private List<String> content;
    Map<String, String> itemMap = new TreeMap<String,String>();
    
    public IfcfgHelper() {
        content = new ArrayList<String>();
        itemMap = new TreeMap<String,String>();
    }

    public List<String> getContent() {
        return Collections.unmodifiableList(content);
    }
    
    public Map<String, String> getMap() {
        return itemMap;
    }
    
    public void parse(List<String> content){
        // Keeps the caller's list, not a copy. The map is not cleared, so parsing twice merges
        // entries.
        this.content = content;
        for (String line : content) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            // Only lines that split into exactly two fields enter the map. "KEY=" with an empty
            // value, or a value containing '=', is skipped and so is dropped by build().
            String[] fields = line.split("=");
            if (fields.length == 2)
                itemMap.put(fields[0], fields[1]);
        }
    }
    
    //if the old value is quoted, the new value is quoted with the same
    // quotation mark.
    public boolean putPreserveQuotationMark(String key, String value) {
        String newValue;
        // A new key is stored exactly as given, without added quotes.
        if (!itemMap.containsKey(key)) {
            itemMap.put(key, value);
            return true;
        }
        String oldValue = itemMap.get(key);
        if (oldValue.equals(value)) 
            return false;
        char mark = StringQuoter.getQuotationMark(oldValue);
        if (mark != '\0') {
            newValue = StringQuoter.quote(value, mark);
        } else
            newValue = value;
        itemMap.put(key, newValue);
        return true;
    }
    
    //add quotations to value and put in map. If value already has quotations
    // they are removed then replaced.
    public boolean putQuoted(String key, String value, char quotationMark) {
        char oldQuotationMark = StringQuoter.getQuotationMark(value);
        String quotedValue;
        // For example, "\"abc\"" with mark '\'' is unquoted and then stored as 'abc'.
        if (oldQuotationMark == quotationMark)
            quotedValue = value;
        else {
            if (oldQuotationMark != '\0')
                value = StringQuoter.unquote(value, oldQuotationMark);
            quotedValue = StringQuoter.quote(value, quotationMark);
        }
        if (!itemMap.containsKey(key)) {
            itemMap.put(key, quotedValue);
            return true;
        }
        String oldValue = itemMap.get(key);
        if (oldValue.equals(quotedValue)) 
            return false;
        itemMap.put(key, quotedValue);
        return true;
    }
    
    public boolean putSingleQuoted(String key, String value) {
        return putQuoted(key, value, '\'');

    }

    
    /**
     * Rebuilds content from the map in sorted key order. Comments, blank lines and entries with
     * null or empty values are not written.
     */
    public List<String> build() {
        content = new ArrayList<String>();
        for (Map.Entry<String, String> entry : itemMap.entrySet()) {
            if (entry.getValue() == null || entry.getValue().length() <=0)
                continue;
            String line = entry.getKey() + "=" + entry.getValue();
            content.add(line);
        }
        return Collections.unmodifiableList(content);
    }

    /**
     * Returns false without adding anything when the key is absent. A null or empty MAC removes
     * the key; otherwise returns true even if the value was unchanged.
     */
    public boolean updateMacAddress(String addressKey, String newMacAddress) {
        if (!itemMap.containsKey(addressKey))
            return false;
        if (newMacAddress == null || newMacAddress.isEmpty())
            itemMap.remove(addressKey);
        else
            putPreserveQuotationMark(addressKey, newMacAddress);
        return true;
    }

}
