/*
 * Builds a permission-context URL for an intercepted method from an InvocationHttpContext
 * annotation, taken from the method or else its declaring class. Each entry of the annotation's
 * args is a small path expression that getContextUrl evaluates against the MethodInvocation
 * itself. For example, "arguments[0]" calls getArguments() on the invocation and then takes
 * element 0. evalArg and evalMember call each other recursively and share one ParsePosition that
 * tracks how far the string has been consumed. The results fill the annotation value as a format
 * string, and all but numbers, dates and calendars go through UrlHelper.encodeUtf8 first.
 */
package org.evdevia.util.http.aop;

import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.aopalliance.intercept.MethodInvocation;
import org.evdevia.util.http.UrlHelper;

/**
 * This is a contextUrl provider that uses the InvocationHttpContext annotation.
 * 
 * Various datatypes, e.g. a method argument, a const, a java bean property,
 * an array or list element, or a Map key may be used.
 * 
 *   Integer ::= [0-9]+
 *   Identifier ::= Java identifier
 *   arg ::= Integer | Identifier | arg '.' Identifier | arg '[' arg ']'
 *   
 * For very complex arguments you can always implement your own HttpContextProvider.  
 * 
 */ 
public class AnnotationHttpContextProvider implements HttpContextProvider {
    /**
     * Maps each primitive component type to a switch code so evalMember can cast to the matching
     * primitive array; a cast to Object[] would fail on an int[] or similar.
     */
    private static final Map<Class<?>,Integer> primitiveTypes = new HashMap<Class<?>,Integer>();
    
    static {
        primitiveTypes.put(boolean.class, 0);
        primitiveTypes.put(char.class, 1);
        primitiveTypes.put(byte.class, 2);
        primitiveTypes.put(short.class, 3);
        primitiveTypes.put(int.class, 4);
        primitiveTypes.put(long.class, 5);
        primitiveTypes.put(float.class, 6);
        primitiveTypes.put(double.class, 7);
    }
    
    /**
     * Builds only the "get" prefix form, so "name" becomes "getName" and boolean "is" getters are
     * not found; evalArg passes at least one identifier character, so charAt(0) has a value.
     */
    private static String getGetterName(String property) {
        return "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
    }
    
    /**
     * Called by evalArg just after a '[' has been consumed, with pos pointing at the subscript.
     * The subscript is evaluated against root, not ctxt, so an identifier inside brackets is read
     * from the invocation: in "arguments[index]", index comes from getIndex() on the invocation.
     */
    private static Object evalMember(Object root, Object ctxt, String arg, ParsePosition pos) throws Exception {
        Object idx_o = evalArg(root, root, arg, pos);
        
        // The closing bracket must follow the subscript directly; any whitespace or other
        // character is rejected.
        if (pos.getIndex() < arg.length() && arg.charAt(pos.getIndex()) == ']') {
            pos.setIndex(pos.getIndex() + 1);
        } else {
            throw new IllegalArgumentException("Illegal argument string [" + arg + "], no closing brace in array subscript.");
        }
        
        Class<? extends Object> vc = ctxt.getClass();
        // Maps are tested before the number check so that non-numeric keys work; a digit literal
        // yields an Integer, so "5" does not match a Long key 5.
        if (Map.class.isAssignableFrom(vc)) {
            return ((Map<?,?>)ctxt).get(idx_o);
        }
        
        if (!(idx_o instanceof Number)) {
            throw new IllegalArgumentException("Illegal argument string [" + arg + "], index is not a number.");
        }
        // intValue truncates, so a Long or Double subscript is narrowed to int before indexing.
        int idx = ((Number)idx_o).intValue();

        
        if (vc.isArray()) {
            // A null code means a reference component type, which the Object[] cast covers.
            Integer ck = primitiveTypes.get(vc.getComponentType());
            if (ck == null) {
                return ((Object[])ctxt)[idx];
            }
            switch(ck) {
            case 0: return ((boolean[])ctxt)[idx];
            case 1: return ((char[])ctxt)[idx];
            case 2: return ((byte[])ctxt)[idx];
            case 3: return ((short[])ctxt)[idx];
            case 4: return ((int[])ctxt)[idx];
            case 5: return ((long[])ctxt)[idx];
            case 6: return ((float[])ctxt)[idx];
            case 7: return ((double[])ctxt)[idx];
            default:
                throw new IllegalArgumentException("Illegal argument string [" + arg + "], internal error.");
            }
        }        
        
        if (List.class.isAssignableFrom(vc)) {
            return ((List<?>)ctxt).get(idx);
        }

        throw new IllegalArgumentException("Illegal argument string [" + arg + "], value is not an array or list.");
    }
        
    /**
     * Parses either an identifier, read through a public no-argument getter on ctxt, or an
     * unsigned integer literal, starting at pos. After an identifier the loop takes suffixes: '.'
     * recurses with the value as the new context and returns that result directly, while '['
     * applies evalMember and loops again, so "a[0][1]" chains. Any other character stops parsing
     * and leaves pos on it for the caller, for example the ']' of an enclosing subscript. An empty
     * string fails at charAt with StringIndexOutOfBoundsException.
     */
    private static Object evalArg(Object root, Object ctxt, String arg, ParsePosition pos) throws Exception {
        int npos = pos.getIndex();
        
        /* Check for Java-like identifier and subexpr. */
        if (Character.isJavaIdentifierStart(arg.charAt(npos))) {
            npos++;
            while(npos < arg.length() && Character.isJavaIdentifierPart(arg.charAt(npos))) {
                npos++;
            }
            String propName = arg.substring(pos.getIndex(), npos);
            Object val = ctxt.getClass().getMethod(getGetterName(propName)).invoke(ctxt);
            while(npos < arg.length()) {
                switch(arg.charAt(npos)) {
                case '.':
                    npos++;
                    pos.setIndex(npos);
                    return evalArg(root, val, arg, pos);
                case '[':
                    npos++;
                    pos.setIndex(npos);
                    val = evalMember(root, val, arg, pos);
                    npos = pos.getIndex();
                    break;
                default:
                    pos.setIndex(npos);
                    return val;
                }
            }
            pos.setIndex(npos);
            return val;
        }
        
        /* Check for simple integer */
        if (Character.isDigit(arg.charAt(npos))) {
            npos++;
            while(npos < arg.length() && Character.isDigit(arg.charAt(npos))) {
                npos++;
            }
            // Integer.valueOf throws NumberFormatException once the digits exceed the int range,
            // e.g. "3000000000"; getContextUrl wraps that failure.
            Object val = Integer.valueOf(arg.substring(pos.getIndex(), npos));
            pos.setIndex(npos);
            return val;
        }

        throw new IllegalArgumentException("Illegal argument string [" + arg + "].");
    }


    @Override
    public String getContextUrl(MethodInvocation invocation) {
        // A method-level annotation takes precedence over one on the class.
        InvocationHttpContext ihc = invocation.getMethod().getAnnotation(InvocationHttpContext.class);
        if (ihc == null)
            ihc = invocation.getMethod().getDeclaringClass().getAnnotation(InvocationHttpContext.class);
        if (ihc == null)
            return null;
        
        // With no args the value is returned verbatim and is never passed through String.format,
        // so any '%' in it is kept as written.
        if (ihc.args() == null || ihc.args().length == 0)
            return ihc.value();
        
        Object[] args = new Object[ihc.args().length];
        
        for(int i = 0; i < ihc.args().length; i++) {
            String arg = ihc.args()[i];
            ParsePosition pos = new ParsePosition(0);
            try {
                args[i] = evalArg(invocation, invocation, arg, pos);
                // Rejects trailing input that evalArg stopped on, e.g. "arguments[0]x" stops at
                // 'x'.
                if (pos.getIndex() != arg.length())
                    throw new IllegalArgumentException("Illegal argument string [" + arg + "].");
                
                if (args[i] != null) {
                    Class<? extends Object> ac = args[i].getClass();
                    // Numbers, Dates and Calendars stay raw so that conversions such as %d or %tY
                    // accept them; every other non-null value becomes an encoded string, and null
                    // is passed as is.
                    if (!Number.class.isAssignableFrom(ac) && !Date.class.isAssignableFrom(ac) && !Calendar.class.isAssignableFrom(ac))
                        args[i] = UrlHelper.encodeUtf8(args[i].toString());
                }
            } catch (Exception e) {
                // Reflection, index, cast and parse failures all surface as one
                // IllegalArgumentException that keeps the cause.
                throw new IllegalArgumentException("Exception evaluating argument string [" + arg + "].", e);
            }
        }
        
        // Locale.US fixes number formatting, so 1.5 with %s or %.1f yields "1.5" rather than a
        // locale-specific "1,5".
        return String.format(Locale.US, ihc.value(), args);
    }

}
