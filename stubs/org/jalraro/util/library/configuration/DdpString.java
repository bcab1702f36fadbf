// Stand-in for the maker's DDP message class, which is not to be fetched: a message is a list of
// name=value; entries, with \ ; line feed and carriage return escaped as \\ \; \n and \r.
package org.jalraro.util.library.configuration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.jalraro.util.library.CalendarOp;

/** One DDP message. **/
public class DdpString
{
    /** Entries as name and value pairs, in the order in which they were set. **/
    protected ArrayList<String[]> _entries = new ArrayList<String[]>();



    /** Creates an empty message. **/
    public DdpString()
    {
    }


    /**
     * Parses a message.
     * 
     * @param message Message text.
     */
    public DdpString(String message)
    {
        StringBuilder text = new StringBuilder();
        String name = null;

        for(int i = 0; i < message.length(); i++)
        {
            char c = message.charAt(i);

            if(c == '\\' && i + 1 < message.length())
            {
                c = message.charAt(++i);
                text.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            }
            else if(c == '=' && name == null)
            {
                name = text.toString();
                text.setLength(0);
            }
            else if(c == ';')
            {
                if(name != null) { _entries.add(new String[] { name, text.toString() }); }
                name = null;
                text.setLength(0);
            }
            else { text.append(c); }
        }
    }


    /**
     * Escapes a name or value.
     * 
     * @param text Text, or null.
     * @return Escaped text.
     */
    protected static String _escape(String text)
    {
        if(text == null) { return ""; }
        return text.replace("\\", "\\\\").replace(";", "\\;").replace("\n", "\\n").replace("\r", "\\r");
    }


    /**
     * Finds the first entry of a name.
     * 
     * @param name Name.
     * @return Entry, or null where the message has no such entry.
     */
    protected String[] _entry(String name)
    {
        for(String[] entry : _entries)
        {
            if(entry[0].equals(name)) { return entry; }
        }

        return null;
    }


    /**
     * Gets a value.
     * 
     * @param name Name.
     * @return Value, or null where the message has no such entry.
     */
    public String getString(String name)
    {
        String[] entry = _entry(name);
        return entry == null ? null : entry[1];
    }


    /**
     * Gets an integer value.
     * 
     * @param name Name.
     * @return Value.
     */
    public int getInteger(String name)
    {
        return Integer.parseInt(getString(name));
    }


    /**
     * Gets a boolean value.
     * 
     * @param name Name.
     * @return Value.
     */
    public boolean getBoolean(String name)
    {
        String value = getString(name);
        if(!"true".equals(value) && !"false".equals(value)) { throw new IllegalArgumentException("Not a boolean: " + value); }
        return value.equals("true");
    }


    /**
     * Gets a date and time value written by CalendarOp.toTimestamp.
     * 
     * @param name Name.
     * @return Value.
     * @throws ParseException Where the value is no timestamp.
     */
    public Calendar getDateTime(String name) throws ParseException
    {
        Calendar rval = Calendar.getInstance();
        rval.setTime(new SimpleDateFormat(CalendarOp.TIMESTAMP).parse(getString(name)));
        return rval;
    }


    /**
     * Sets a value, in place of any earlier value of that name.
     * 
     * @param name Name.
     * @param value Value.
     */
    public void setString(String name, String value)
    {
        String[] entry = _entry(name);
        if(entry == null) { _entries.add(new String[] { name, value }); }
        else { entry[1] = value; }
    }


    /**
     * Sets a boolean value.
     * 
     * @param name Name.
     * @param value Value.
     */
    public void setBoolean(String name, boolean value)
    {
        setString(name, Boolean.toString(value));
    }


    /**
     * Sets an integer value.
     * 
     * @param name Name.
     * @param value Value.
     */
    public void setInteger(String name, int value)
    {
        setString(name, Integer.toString(value));
    }


    /**
     * Adds one entry per element under the same name, in order.
     * 
     * @param name Name.
     * @param values Values.
     */
    public void setStringArray(String name, String[] values)
    {
        for(String value : values) { _entries.add(new String[] { name, value }); }
    }


    /**
     * Writes the message.
     * 
     * @return Message text.
     */
    @Override
    public String toString()
    {
        StringBuilder rval = new StringBuilder();
        for(String[] entry : _entries) { rval.append(_escape(entry[0])).append('=').append(_escape(entry[1])).append(';'); }
        return rval.toString();
    }
}
