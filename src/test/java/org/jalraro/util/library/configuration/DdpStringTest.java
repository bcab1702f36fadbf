package org.jalraro.util.library.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.jalraro.util.library.CalendarOp;
import org.junit.Test;

/** Tests of the DDP message rules. **/
public class DdpStringTest
{
    /** Escaped names and values survive writing and parsing; a missing name gives null. **/
    @Test
    public void messagesSurviveWritingAndParsing()
    {
        DdpString message = new DdpString();
        message.setString("a;b", "x=1;\\y\r\nz");
        message.setString("none", null);
        String text = message.toString();
        assertFalse(text.contains("\n"));

        DdpString read = new DdpString(text);
        assertEquals("x=1;\\y\r\nz", read.getString("a;b"));
        assertEquals("", read.getString("none"));
        assertNull(read.getString("missing"));
        assertEquals(text, read.toString());
    }


    /** An array writes one entry per element, in order, and nothing when empty. **/
    @Test
    public void arraysWriteRepeatedEntries()
    {
        DdpString message = new DdpString();
        message.setStringArray("value[]", new String[] { "1", null, "abc" });
        message.setStringArray("name[]", new String[0]);
        assertEquals("value[]=1;value[]=;value[]=abc;", message.toString());
    }


    /**
     * A timestamp written by CalendarOp reads back to the same instant.
     * 
     * @throws Exception On a parse error.
     */
    @Test
    public void timestampsReadBackToTheSameInstant() throws Exception
    {
        long instant = 1797500000123L;
        assertEquals(instant, new DdpString("t=" + CalendarOp.toTimestamp(instant) + ";").getDateTime("t").getTimeInMillis());
    }
}
