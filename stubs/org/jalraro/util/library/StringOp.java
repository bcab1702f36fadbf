// Stand-in for the maker's string helpers, which are not to be fetched: random handles.
package org.jalraro.util.library;

import java.security.SecureRandom;

/** String operations. **/
public class StringOp
{
    /** Characters of unique strings. **/
    protected static final String _CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** Random source. **/
    protected static final SecureRandom _random = new SecureRandom();



    /**
     * Gets a random string of letters and digits.
     * 
     * @param length Length.
     * @return Random string.
     */
    public static String unique(int length)
    {
        StringBuilder rval = new StringBuilder();
        for(int i = 0; i < length; i++) { rval.append(_CHARACTERS.charAt(_random.nextInt(_CHARACTERS.length()))); }
        return rval.toString();
    }
}
