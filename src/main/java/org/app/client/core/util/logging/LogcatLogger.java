/*
 * Sends text to the Android log through a single static writer that a shared switch can turn off.
 * Each Logger method builds one string from its two leading arguments and the text from
 * formatMessage, sometimes followed by a throwable's message. It hands that string to writeLog
 * with a numeric level, and writeLog maps the level onto Log.d, Log.i, Log.w or Log.e under one
 * static tag. formatMessage first reads the pattern as a decimal key through a switch, then puts
 * positional arguments into the chosen text. The static fields are shared by every instance, so
 * changing enabled affects all callers at once.
 */
package org.app.client.core.util.logging;

import android.util.Log;

/**
 * Instances hold no state of their own, and all behaviour comes from static fields and methods, so
 * any number of instances behave the same. configure and isLoggable ignore their arguments, so
 * nothing can be tuned per instance.
 */
public class LogcatLogger implements Logger {
    /**
     * Public and mutable: any caller can silence every instance by setting it to false, which
     * makes writeLog return before reaching the Android log. It is not volatile, so the Java
     * memory model does not promise that a change made on one thread is seen at once by others.
     */
    public static boolean enabled = true;
    /**
     * Passed as the tag on every Log call, and nothing in this class reassigns it, so all entries
     * written here carry the same tag.
     */
    private static String tag = "";
    /**
     * Single-byte array holding the comma character; public static final fixes only the reference,
     * so any caller can still overwrite the element.
     */
    public static final byte[] COMMA_BYTES = {',' };
    /**
     * Single-byte array holding the carriage-return character, with the same rule that only the
     * reference is fixed, not its element.
     */
    public static final byte[] CARRIAGE_RETURN_BYTES = {'\r'};
    /**
     * Per-thread slot built as an anonymous subclass that overrides nothing, so get() returns null
     * on each thread until that thread calls set().
     */
    private static final ThreadLocal<Object> scratch = new ThreadLocal<Object>() {};

    /**
     * Level codes are 0 debug, 1 info, 2 warning and 3 error; any other value, such as -1 or 4,
     * passes every check below and writes nothing.
     */
    private static void writeLog(int logL, String _message){
        // Checked first, so a disabled logger never calls Log, though callers have already built
        // the message string before calling here.
        if (!enabled){ return;}

        // The selector is the constant 0, so control always enters at case 0 and falls through
        // every label, and the if inside each label picks the call. Example: logL 2 fails the
        // first two checks, calls Log.w, then fails the last check, so exactly one entry is
        // written.
        switch (0){
            case 0:
                if (logL == 0)
                    Log.d(tag, _message);
            case 1:
                if (logL == 1)
                    Log.i(tag, _message);
            case 2:
                if (logL == 2)
                    Log.w(tag, _message);
            case 3:
                // No break is needed here because this is the last label, so fall-through ends.
                if (logL == 3)
                    Log.e(tag, _message);
        }
    }


    // Looks up the message text for a numeric key, then substitutes the arguments.
    public String formatMessage(String pattern, Object[] argvs) {
        // Returned unchanged, with no lookup text chosen, when the pattern is not a decimal
        // integer or its value matches no label; argument substitution still runs on it.
        String result = "";
        // Integer.parseInt throws NumberFormatException for null, empty or non-numeric patterns
        // such as "abc", "12a" or " 101" (it does not trim spaces). The empty catch below swallows
        // that, so a bad key never reaches the logging caller. Leading zeros parse, so "0101"
        // selects the same label as "101".
        try {
            // Keys are sparse: gaps such as 102 or 117 have no label and keep the initial value.
            // The pairs 115 and 116, 209 and 212, 216 and 218, and 627 and 651 each share one
            // assignment, so both keys in a pair give the same text.
            switch (Integer.parseInt(pattern)) {
                case 0:
                    result = "";
                    break;
                case 1:
                    result = "";
                    break;
                case 2:
                    result = "";
                    break;
                case 3:
                    result = "";
                    break;
                case 4:
                    result = "";
                    break;
                case 5:
                    result = "";
                    break;
                case 6:
                    result = "";
                    break;
                case 101:
                    result = "";
                    break;
                case 103:
                    result = "";
                    break;
                case 104:
                    result = "";
                    break;
                case 105:
                    result = "";
                    break;
                case 106:
                    result = "";
                    break;
                case 107:
                    result = "";
                    break;
                case 111:
                    result = "";
                    break;
                case 115:
                case 116:
                    result = "";
                    break;
                case 118:
                    result = "";
                    break;
                case 119:
                    result = "";
                    break;
                case 204:
                    result = "";
                    break;
                case 207:
                    result = "";
                    break;
                case 208:
                    result = "";
                    break;
                case 209:
                case 212:
                    result = "";
                    break;
                case 210:
                    result = "";
                    break;
                case 211:
                    result = "";
                    break;
                case 213:
                    result = "";
                    break;
                case 214:
                    result = "";
                    break;
                case 215:
                    result = "";
                    break;
                case 216:
                case 218:
                    result = "";
                    break;
                case 217:
                    result = "";
                    break;
                case 219:
                    result = "";
                    break;
                case 223:
                    result = "";
                    break;
                case 224:
                    result = "";
                    break;
                case 250:
                    result = "";
                    break;
                case 252:
                    result = "";
                    break;
                case 260:
                    result = "";
                    break;
                case 300:
                    result = "";
                    break;
                case 302:
                    result = "";
                    break;
                case 303:
                    result = "";
                    break;
                case 305:
                    result = "";
                    break;
                case 306:
                    result = "";
                    break;
                case 307:
                    result = "";
                    break;
                case 309:
                    result = "";
                    break;
                case 400:
                    result = "";
                    break;
                case 401:
                    result = "";
                    break;
                case 402:
                    result = "";
                    break;
                case 403:
                    result = "";
                    break;
                case 404:
                    result = "";
                    break;
                case 406:
                    result = "";
                    break;
                case 407:
                    result = "";
                    break;
                case 408:
                    result = "";
                    break;
                case 409:
                    result = "";
                    break;
                case 410:
                    result = "";
                    break;
                case 411:
                    result = "";
                    break;
                case 500:
                    result = "";
                    break;
                case 501:
                    result = "";
                    break;
                case 502:
                    result = "";
                    break;
                case 503:
                    result = "";
                    break;
                case 504:
                    result = "";
                    break;
                case 505:
                    result = "";
                    break;
                case 506:
                    result = "";
                    break;
                case 507:
                    result = "";
                    break;
                case 508:
                    result = "";
                    break;
                case 509:
                    result = "";
                    break;
                case 510:
                    result = "";
                    break;
                case 511:
                    result = "";
                    break;
                case 512:
                    result = "";
                    break;
                case 513:
                    result = "";
                    break;
                case 514:
                    result = "";
                    break;
                case 515:
                    result = "";
                    break;
                case 516:
                    result = "";
                    break;
                case 517:
                    result = "";
                    break;
                case 518:
                    result = "";
                    break;
                case 529:
                    result = "";
                    break;
                case 601:
                    result = "";
                    break;
                case 602:
                    result = "";
                    break;
                case 603:
                    result = "";
                    break;
                case 604:
                    result = "";
                    break;
                case 605:
                    result = "";
                    break;
                case 606:
                    result = "";
                    break;
                case 607:
                    result = "";
                    break;
                case 608:
                    result = "";
                    break;
                case 609:
                    result = "";
                    break;
                case 610:
                    result = "";
                    break;
                case 611:
                    result = "";
                    break;
                case 612:
                    result = "";
                    break;
                case 613:
                    result = "";
                    break;
                case 615:
                    result = "";
                    break;
                case 616:
                    result = "";
                    break;
                case 617:
                    result = "";
                    break;
                case 618:
                    result = "";
                    break;
                case 619:
                    result = "";
                    break;
                case 620:
                    result = "";
                    break;
                case 621:
                    result = "";
                    break;
                case 622:
                    result = "";
                    break;
                case 623:
                    result = "";
                    break;
                case 624:
                    result = "";
                    break;
                case 625:
                    result = "";
                    break;
                case 626:
                    result = "";
                    break;
                case 627:
                case 651:
                    result = "";
                    break;
                case 628:
                    result = "";
                    break;
                case 629:
                    result = "";
                    break;
                case 630:
                    result = "";
                    break;
                case 631:
                    result = "";
                    break;
                case 632:
                    result = "";
                    break;
                case 633:
                    result = "";
                    break;
                case 634:
                    result = "";
                    break;
                case 635:
                    result = "";
                    break;
                case 636:
                    result = "";
                    break;
                case 637:
                    result = "";
                    break;
                case 638:
                    result = "";
                    break;
                case 639:
                    result = "";
                    break;
                case 640:
                    result = "";
                    break;
                case 641:
                    result = "";
                    break;
                case 642:
                    result = "";
                    break;
                case 643:
                    result = "";
                    break;
                case 644:
                    result = "";
                    break;
                case 645:
                    result = "";
                    break;
                case 646:
                    result = "";
                    break;
                case 647:
                    result = "";
                    break;
                case 648:
                    result = "";
                    break;
                case 649:
                    result = "";
                    break;
                case 650:
                    result = "";
                    break;
                case 659:
                    result = "";
                    break;
                case 660:
                    result = "";
                    break;
                case 661:
                    result = "";
                    break;
                case 662:
                    result = "";
                    break;
                case 700:
                    result = "";
                    break;
                case 701:
                    result = "";
                    break;
                case 703:
                    result = "";
                    break;
                case 704:
                    result = "";
                    break;
                case 705:
                    result = "";
                    break;
                case 706:
                    result = "";
                    break;
                case 708:
                    result = "";
                    break;
                case 709:
                    result = "";
                    break;
                case 710:
                    result = "";
                    break;
                case 711:
                    result = "";
                    break;
                case 713:
                    result = "";
                    break;
                case 714:
                    result = "";
                    break;
                case 715:
                    result = "";
                    break;
                case 716:
                    result = "";
                    break;
                case 717:
                    result = "";
                    break;
                case 719:
                    result = "";
                    break;
                case 720:
                    result = "";
                    break;
                case 800:
                    result = "";
                    break;
                case 801:
                    result = "";
                    break;
                case 802:
                    result = "";
                    break;
                case 803:
                    result = "";
                    break;
                case 804:
                    result = "";
                    break;
                case 850:
                    result = "";
                    break;
                case 851:
                    result = "";
                    break;
                case 852:
                    result = "";
                    break;
                case 853:
                    result = "";
                    break;
                case 855:
                    result = "";
                    break;
                case 856:
                    result = "";
                    break;
                case 857:
                    result = "";
                    break;
                case 32000:
                    result = "";
                    break;
                case 32001:
                    result = "";
                    break;
                case 32002:
                    result = "";
                    break;
                case 32100:
                    result = "";
                    break;
                case 32101:
                    result = "";
                    break;
                case 32102:
                    result = "";
                    break;
                case 32103:
                    result = "";
                    break;
                case 32104:
                    result = "";
                    break;
                case 32105:
                    result = "";
                    break;
                case 32106:
                    result = "";
                    break;
                case 32107:
                    result = "";
                    break;
                case 32108:
                    result = "";
                    break;
                case 32109:
                    result = "";
                    break;
                case 32110:
                    result = "";
                    break;
                case 32111:
                    result = "";
                    break;
                case 32200:
                    result = "";
                    break;
                case 32201:
                    result = "";
                    break;
                case 32202:
                    result = "";
                    break;
            }
        } catch (Exception e) {}
        // The null and length checks let the three-argument debug, trace and warning overloads
        // pass null without a NullPointerException.
        if (argvs != null && argvs.length > 0){
            // Indexes are handled in ascending order, and each replace works on the text left by
            // the earlier ones. Null entries are skipped, so their markers stay in place. Example:
            // with argvs {"a", null, 7}, every "0" becomes "a", index 1 is left alone, and every
            // "2" becomes "7". Because substitution works on the text built so far, a value for
            // index 0 that contains the digit 2 is itself rewritten when index 2 is handled.
            for (int i=0; i<argvs.length; i++)
                if (argvs[i] != null)
                    result = result.replace(""+i+"", argvs[i].toString());
        }
        return result;
    }


    /**
     * Gives only the throwable's message text, never its class name or stack trace. A null
     * throwable and a throwable without a message both give an empty string, so callers can append
     * the result without a null check.
     */
    public String messageOf(Throwable throwable){
        if (throwable != null){
            if (throwable.getMessage() != null){
                return throwable.getMessage();
            }
            return "";
        }
        return "";
    }

    /**
     * Warning entries use level 2, which is Log.w. Each override joins _sigla, _index and the
     * formatted message with no separator, since the "" pieces add nothing. A null _sigla or
     * _index appears as the text "null" through Java string concatenation.
     */
    @Override
    public void warning(String _sigla, String _index, String _message, Object[] argvs) { writeLog(2, _sigla+""+_index+""+formatMessage(_message, argvs)); }
    /**
     * Level 0, which is Log.d. It passes null arguments, so the resolved text is logged without
     * substitution.
     */
    @Override
    public void debug(String _sigla, String _index, String _message) { writeLog(0, _sigla+""+_index+""+formatMessage(_message, null)); }
    /**
     * Same level as the overload above, but with positional substitution from argvs.
     */
    @Override
    public void debug(String _sigla, String _index, String _message, Object[] argvs) { writeLog(0, _sigla+""+_index+""+formatMessage(_message, argvs)); }
    /**
     * Ignores its argument, so the tag and the enabled switch are not changed through this method.
     */
    @Override
    public void configure(String _message) { }
    /**
     * General log entries also use level 0, the same as debug, so the two cannot be told apart by
     * Android log priority.
     */
    @Override
    public void log(String _sigla, String _index, String _message, Object[] argvs){ writeLog(0, _sigla+""+_index+""+formatMessage(_message, argvs)); }
    /**
     * Trace shares level 0 with debug and log, and logs the resolved text without argument
     * substitution.
     */
    @Override
    public void trace(String _sigla, String _index, String _message) { writeLog(0, _sigla+""+_index+""+formatMessage(_message, null)); }
    /**
     * Warning at level 2 without arguments, so no positional substitution takes place.
     */
    @Override
    public void warning(String _sigla, String _index, String _message) { writeLog(2, _sigla+""+_index+""+formatMessage(_message, null)); }
    /**
     * The throwable's message is appended right after the formatted text with no separator. A null
     * throwable adds nothing, because messageOf returns an empty string for it.
     */
    @Override
    public void log(String _sigla, String _index, String _message, Object[] argvs, Throwable throwable) { writeLog(0, _sigla+""+_index+""+formatMessage(_message, argvs)+""+messageOf(throwable)); }
    /**
     * Returns true for every level, even when enabled is false, so callers that check it first
     * still build messages that writeLog then discards.
     */
    @Override
    public boolean isLoggable(int _level){ return true; }
}
