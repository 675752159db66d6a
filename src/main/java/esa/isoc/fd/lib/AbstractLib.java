/*
 * Builds text commands for a binary reached through an IFDSOC instance, sends them, and parses the
 * typed, labelled reply lines into a map that typed getters read back. The static helpers all act
 * on one SubroutineCall per thread. A sequence starts with addCall, which resets the command
 * buffer, then adds type, label and value pieces, then calls execute, after which the getters read
 * that thread's latest result. Every exchange locks the IFDSOC instance held by the static
 * binaryManager, which getBinaryMutex also returns. Doubles go out in scientific notation with a
 * dot, and booleans go out as .TRUE. or .FALSE.
 */
package esa.isoc.fd.lib;

import esa.isoc.fd.FDException;
import esa.isoc.fd.IFDSOC;
import esa.isoc.fd.IFDSOCManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractLib
{
    private static final Log log = LogFactory.getLog(AbstractLib.class.getName());

    /**
     * At least one integer digit, up to thirteen fraction digits and an exponent always present:
     * 1234.5 gives "1.2345E3" and 0.001 gives "1E-3".
     */
    private static final String DECIMAL_FMT_PATTERN = "0.#############E0";
    private static final DecimalFormatSymbols symbols;

    static
    {
        // The root locale's symbols, so a value always goes out with a dot whatever the default
        // locale, with only NaN and infinity replaced.
        symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
        symbols.setNaN("NaN");
        symbols.setInfinity("INF");
    }

    protected AbstractLib()
    {
    }

    protected static String format(double d)
    {
        // DecimalFormat is not synchronized, so building one per call keeps threads from sharing
        // an instance.
        DecimalFormat fmt = new DecimalFormat(DECIMAL_FMT_PATTERN);
        fmt.setDecimalFormatSymbols(symbols);
        return fmt.format(d);
    }

    protected static String format(int i)
    {
        return Integer.toString(i);
    }

    protected static String format(boolean b)
    {
        return b ? ".TRUE." : ".FALSE.";
    }

    /**
     * Each static helper delegates to the calling thread's own SubroutineCall, so sequences built
     * on different threads do not mix.
     */
    protected static void addType(String type)
    {
        getCall().addType(type);
    }

    protected static void addlabel(String label)
    {
        getCall().addlabel(label);
    }

    protected static void addValue(String value)
    {
         getCall().addValue(value);
    }
    
    protected static void addCall(String subRoutine)
    {
        getCall().addCall(subRoutine);
    }

    protected static void execute()
    {
        execute(getCall());
    }

    /**
     * Needs binaryManager to be set; the call then locks the instance it gets from binaryManager
     * while the command runs.
     */
    protected static void execute(SubroutineCall call)
    {
        call.execute(binaryManager.getIFDSOCInstance());
    }

    protected static String getString(String label)
    {
        return getCall().getString(label);
    }

    protected static double getDouble(String label)
    {
        return getCall().getDouble(label);
    }

    protected static int getInt(String label)
    {
        return getCall().getInt(label);
    }

    protected static boolean getBool(String label)
    {
        return getCall().getBool(label);
    }

    /**
     * Rounds to precision decimal places by scaling, rounding and scaling back: scale(3.14159, 2)
     * gives m=100, tmp=314.159, rounded 314, result 3.14. precision must not be negative, because
     * the cast to long turns 10^-1 into m=0.
     */
    protected static double scale(double d, int precision)
    {
        long m = (long) Math.pow(10, precision);
        double tmp = d * m;
        tmp = Math.round(tmp);
        double res = tmp / m;
        return res;
    }
    
    /**
     * Shared by every thread and every caller; it must be assigned before any execute or digest
     * method is used.
     */
    public static IFDSOCManager binaryManager = null;

    public static String getDataFilesDigest()
    {
        return binaryManager.getIFDSOCInstance().getDataFilesDigest();
    }

    public static String getLiveDataFilesDigest()
    {
        return binaryManager.getIFDSOCInstance().getLiveDataFilesDigest();
    }

    /**
     * Returns the same object that SubroutineCall.execute synchronizes on, so a caller holding
     * this lock keeps command exchanges from running.
     */
    public static Object getBinaryMutex()
    {
        return binaryManager.getIFDSOCInstance();
    }
    
    /**
     * Simple class to run binary.
     *
     */
    public static class SubroutineCall
    {
         /**
          * The single-letter type codes addType accepts; the reply parser switches on the same
          * letters.
          */
         private static final String TYPES = "SIDLCREXM";

        /**
         * Created only by addCall, so addType, addlabel and addValue must come after it.
         */
        private StringBuilder command;

        /**
         * Replaced on each execute, so it holds only the latest reply.
         */
        private Map<String, Object> result;

        public void addValue(String value)
        {
            // Values over 20 characters are rejected; each value ends its entry with a newline.
            if (value.length() > 20)
            {
                throw new RuntimeException("Value " + value + " is too long");
            }
            command.append(value);
            command.append("\n");
        }
        
        public void addCall(String subRoutine)
        {
            // Discards any earlier command; the first line reads "S:" plus the subroutine name.
            command = new StringBuilder();
            command.append("S");
            command.append(":");
            command.append(subRoutine);
            command.append("\n");
        }        

        public void addlabel(String label)
        {
            // Labels are padded with spaces to exactly eight characters before the colon: "ALT"
            // becomes "ALT     :". A whole entry then reads "D:ALT     :1.5E0".
            if (label.length() > 8)
            {
                throw new RuntimeException("Label " + label + " is too long");
            }
            command.append(label);
            for (int i = 0; i < 8 - label.length(); i++)
            {
                command.append(" ");
            }
            command.append(":");
        }

        /**
         * Type, label and value must be appended in this order to form one entry line.
         */
        public void addLabeledValue(String label, boolean value)
        {
            addType("L");
            addlabel(label);
            addValue(format(value));
        }

        public void addLabeledValue(String label, int value)
        {
            addType("I");
            addlabel(label);
            addValue(format(value));
        }

        public void addLabeledValue(String label, double value)
        {
            addType("D");
            addlabel(label);
            addValue(format(value));
        }

        public void addType(String type)
        {
            if (type.length() > 1 || TYPES.indexOf(type) == -1)
            {
                throw new IllegalArgumentException("Type ID " + type + " is unknown");
            }
            command.append(type);
            command.append(":");
        }

        protected String execute(IFDSOC fd, String cmd)
        {
            // Locking on fd means only one command runs through that instance at a time, across
            // all threads.
            synchronized (fd)
            {
                return fd.execute(cmd);
            }
        }

        public void execute(IFDSOC fd)
        {
            // The map is replaced before the exchange, so if the exchange throws, the getters find
            // an empty result.
            result = new HashMap<String, Object>();
            String response = execute(fd, command.toString());
            StringTokenizer lines = new StringTokenizer(response, "\n");
            // type, lbl and val live outside the loop. A line with fewer columns keeps the
            // previous line's values, and StringTokenizer skips empty columns.
            char type = 'N'; // no type parsed yet
            String lbl = null;
            String val = null;
            while (lines.hasMoreTokens())
            {
                String line = lines.nextToken();
                StringTokenizer cols = new StringTokenizer(line, ":");
                if (cols.hasMoreTokens())
                {
                    String nextToken = cols.nextToken();
                    // The first column must be exactly one character, otherwise the whole parse
                    // fails with FDException.
                    if (nextToken.length() > 1)
                    {
                        String msg = "Error parsing output after executing command:\n" + command + "\nOutput: " + line + "\n" + "Expecting type (single char) followed by colon";
                        log.error(msg);
                        throw new FDException(msg);
                    }
                    type = nextToken.charAt(0);
                }
                if (cols.hasMoreTokens())
                {
                    lbl = cols.nextToken();
                }
                if (cols.hasMoreTokens())
                {
                    val = cols.nextToken();
                }
                Object value = null;
                switch (type)
                {
                case 'C':
                    value = val;
                    break;
                case 'X':
                    value = val;
                    break;
                case 'I':
                    value = new Integer(val.trim()); 
                    break;
                case 'D':
                    value = new Double(val.trim());
                    break;
                case 'L':
                    String trimmed_val = val.trim();
                    // Only a trimmed "T" or "F" is accepted for L.
                    if (trimmed_val.equals("F"))
                    {
                        value = Boolean.FALSE;
                    }
                    else
                    {
                        if (trimmed_val.equals("T"))
                        {
                            value = Boolean.TRUE;
                        }
                        else
                        {
                            throw new IllegalArgumentException("Can't parse " + trimmed_val + " to a boolean");
                        }
                    }
                    break;
                case 'R':
                    value = new Integer(val.trim());
                    break;
                case 'M':
                    value = val;
                    break;
                // An S line stores null under its label, so getString reports it as missing.
                case 'S':
                    break;
                case 'E':
                    value = val;
                    break;
                default:
                    String msg = "Error parsing output after executing command:\n" + command + "\nOutput: " + line + "\n" + "Error: Unknown type: " + type;
                    log.error(msg);
                    throw new FDException(msg);
                }
                // Keys are trimmed, so the padded "ALT     " is looked up as "ALT". A repeated
                // label overwrites the earlier value.
                result.put(lbl.trim(), value);
            }
        }

        /**
         * A missing label gives null after logging. A non-string value, such as an Integer, is
         * returned through toString.
         */
        public String getString(String label)
        {
            Object val = result.get(label);
            if (val == null)
            {
                log.info("Can't find string " + label + " in result");
                logResult();
                return null;
            }
            if (val instanceof String)
            {
                return (String) val;
            }
            return val.toString();
        }

        public double getDouble(String label)
        {
            // A label holding another type throws ClassCastException. A missing label throws
            // NumberFormatException.
            Double val = (Double) result.get(label);
            if (val == null)
            {
                log.warn("Can't find label " + label + " in result");
                logResult();
                throw new NumberFormatException("Can't find label " + label + " in result");
            }
            return val;
        }

        public int getInt(String label)
        {
            Integer val = (Integer) result.get(label);
            if (val == null)
            {
                log.warn("Can't find label " + label + " in result");
                logResult();
                throw new NumberFormatException("Can't find label " + label + " in result");
            }
            return val;
        }

        public boolean getBool(String label)
        {
            // Unlike the numeric getters, a missing label here throws NullPointerException.
            Boolean val = (Boolean) result.get(label);
            if (val == null)
            {
                log.warn("Can't find label " + label + " in result");
                logResult();
                throw new NullPointerException("Can't find label " + label + " in result");
            }
            return val;
        }

        private void logResult()
        {
            // The map is dumped only when debug logging is enabled.
            if (log.isDebugEnabled())
            {
                log.debug("Current results:");
                for (Map.Entry<String, Object> entry : result.entrySet())
                {
                    log.debug("key: " + entry.getKey() + "\tvalue: " + entry.getValue());
                }
                log.debug("End of results map");
            }
        }
    }

    /**
     * Each thread gets one SubroutineCall, created on first use and reused for every later
     * sequence on that thread.
     */
    private static ThreadLocal<SubroutineCall> calls = new ThreadLocal<SubroutineCall>()
    {
        protected SubroutineCall initialValue()
        {
            return new SubroutineCall();
        }
    };

    protected static SubroutineCall getCall()
    {
        return calls.get();
    }    
}
