/*
 * Console versions of the configuration dialogs: questions go to standard output and answers are
 * read line by line from one shared standard-input reader. ask takes free text and re-asks until
 * an optional AnswerChecker accepts it. pick lists numbered choices, and yesNo and okCancel are
 * two-choice picks mapped to Boolean. Each returns null when input ends. Checkers reject an answer
 * by throwing IllegalArgumentException with the message to print.
 */
package com.obdelio.runservlet.control;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ThrowableUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class ConsoleDialog {
    private ConsoleDialog() {
    }

    // One reader for every question: a reader of its own would read ahead and
    // lose the answers that follow.
    private static final BufferedReader STDIN =
        new BufferedReader(new InputStreamReader(System.in));
    
    //--------------------------------------------------------------------------

    public interface AnswerChecker {
        /**
         * Returns the answer to keep, which may be normalized, or throws with a message meant for
         * the user.
         */
        String checkAnswer(String answer) throws IllegalArgumentException;
    }

    public static class RegexpChecker implements AnswerChecker {
        public final String regexp;
        public final int minLength;

        /**
         * Compiled once and reset for each answer; it stays null when regexp is null, and then
         * only the length rule applies.
         */
        private Matcher matcher;
        
        public RegexpChecker(String regexp, int minLength) throws PatternSyntaxException {
            this.regexp = regexp;
            this.minLength = minLength;
            if (regexp != null) {
                this.matcher = Pattern.compile(regexp).matcher("");
            }
        }

        /**
         * Trims, then applies the length rule only when minLength is positive: an empty answer
         * gives fieldCannotBeEmpty and a shorter one gives fieldTooShort. The regexp has to match
         * the whole trimmed answer, since matches is used.
         */
        public String checkAnswer(String answer) throws IllegalArgumentException {
            answer = answer.trim();

            if (minLength > 0) {
                if (answer.length() == 0) {
                    throw new IllegalArgumentException(
                        Msg.msg("fieldCannotBeEmpty"));
                } else if (answer.length() < minLength ) {
                    throw new IllegalArgumentException(
                        Msg.msg("fieldTooShort", minLength));
                }
            }

            if (regexp != null) {
                matcher.reset(answer);
                if (!matcher.matches()) {
                    throw new IllegalArgumentException(Msg.msg(
                        "fieldContainsIllegalChars", regexp));
                }
            }
            
            return answer;
        }
    }

    public static final RegexpChecker NOT_EMPTY_CHECKER =
        new RegexpChecker(null, 1);

    /**
     * Example: "ab" is rejected as too short and "abc" passes; surrounding spaces do not count.
     */
    public static final RegexpChecker PASSWORD_CHECKER =
        new RegexpChecker(null, 3); 
    
    public static final
    class FileChecker implements AnswerChecker {
        private boolean isDirectory;
        private boolean isWriteable;
    
        public FileChecker(boolean isDirectory, boolean isWriteable) {
            this.isDirectory = isDirectory;
            this.isWriteable = isWriteable;
        }

        // Returns the path of the checked canonical file.
        public String checkAnswer(String answer) throws IllegalArgumentException {
            answer = answer.trim();
            // The answer is canonicalized before checking and the checked file's path is returned;
            // an IOException from the check becomes IllegalArgumentException, so callers can print
            // it.
            File f = FileHelper.getCanonicalFile(new File(answer));

            try {
                f = FileHelper.checkFile(f, isDirectory, isWriteable);
            } catch (IOException e) {
                throw new IllegalArgumentException(ThrowableUtil.reason(e));
            }

            return f.getPath();
        }
    }
    
    //--------------------------------------------------------------------------

    public static String ask(String question, String defaultAnswer,
                             AnswerChecker checker) {
        // Loops until an answer gets past the checker. An empty line takes defaultAnswer, which
        // still goes through the checker; any other line is trimmed. With no default and no
        // checker, an empty line returns an empty string.
        String answer = null;

        do {
            System.out.print(question);
            if (defaultAnswer != null) {
                System.out.print(" [");
                System.out.print(defaultAnswer);
                System.out.print(']');                
            }
            System.out.print(' ');
            System.out.flush();
            
            try {
                answer = STDIN.readLine();
            } catch (IOException ignored) {
            }
            // End of input, or a read error that leaves answer null, abandons the question.
            if (answer == null) {
                return null;
            }

            if (answer.length() == 0 && defaultAnswer != null) {
                answer = defaultAnswer;
            } else {
                answer = answer.trim();
            }

            if (checker != null) {
                try {
                    answer = checker.checkAnswer(answer);
                } catch (IllegalArgumentException e) {
                    // The rejection is printed and answer reset to null, so the loop asks again.
                    System.out.println(e.getMessage());
                    answer = null;
                }
            }
        } while (answer == null);

        return answer;
    }

    public static Boolean yesNo(String question, Boolean defaultAnswer) {
        String defaultString = null;
        // Only Boolean.TRUE and Boolean.FALSE give a default; with null there is none, so pick
        // rejects an empty line and asks again.
        if (defaultAnswer == Boolean.TRUE) {
            defaultString = "true";
        } else if (defaultAnswer == Boolean.FALSE) {
            defaultString = "false";
        }

        String answer =
            pick(question, defaultString,
                Msg.msg("yesNo.yes"), "true", Msg.msg("yesNo.no"), "false");

        if (answer == null) {
            return null;
        } else {
            return "true".equals(answer) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * Same mapping as yesNo, with OK and Cancel as the labels.
     */
    public static Boolean okCancel(String question, Boolean defaultAnswer) {
        String defaultString = null;
        if (defaultAnswer == Boolean.TRUE) {
            defaultString = "true";
        } else if (defaultAnswer == Boolean.FALSE) {
            defaultString = "false";
        }

        String answer =
            pick(question, defaultString,
                Msg.msg("okCancel.ok"), "true", Msg.msg("okCancel.cancel"), "false");

        if (answer == null) {
            return null;
        } else {
            return "true".equals(answer) ? Boolean.TRUE : Boolean.FALSE;
        }
    }
    
    // Choices are label, value pairs. Returns the value picked by the user,
    // or null at end of input.
    public static String pick(String question, String defaultValue,
                              String... choices) {
        // Each round prints the numbered labels and marks the one whose value equals defaultValue.
        String selectedValue = null;
        
        int count = choices.length;

        do {
            System.out.println(question);
            for (int i = 0; i < count; i+=2) {
                System.out.print(Integer.toString(1 + i/2));
                System.out.print(" - ");

                System.out.print(DialogUtil.buttonLabel(choices[i]));

                if (choices[i+1].equals(defaultValue)) {
                    System.out.print(" [");
                    System.out.print(Msg.msg("pick.default"));
                    System.out.print(']');                    
                }

                System.out.println();
            }

            String answer = null;
            try {
                answer = STDIN.readLine();
            } catch (IOException ignored) {
            }
            if (answer == null) {
                return null;
            }

            // An empty line returns defaultValue directly, without checking it against the
            // choices.
            if (answer.length() == 0 && defaultValue != null) {
                selectedValue = defaultValue;
            } else {
                int selection = -1;
                try {
                    selection = Integer.parseInt(answer.trim());
                } catch (NumberFormatException ignored) {
                }

                // 1-based choice number to index of its value.
                if (selection >= 0) {
                    // Example with four entries, two choices: 2 maps to 2*1+1=3, the value of the
                    // second choice; 3 maps to 5, beyond count-1=3, and 0 maps to -1, so both
                    // print the help listing 1 and 2.
                    selection = 2 * (selection - 1) + 1;
                }

                if (selection < 0 || selection > count - 1) {
                    System.out.print(Msg.msg("pick.help"));
                    for (int i = 0; i < count; i+=2) {
                        System.out.print(' ');
                        System.out.print(Integer.toString(1 + i/2));
                    }
                    System.out.println();
                } else {
                    selectedValue = choices[selection];
                }
            }
        } while (selectedValue == null);

        return selectedValue;
    }
    
    //--------------------------------------------------------------------------

    public static void show(String message) {
        System.out.println(message);
    }
    
    /**
     * Errors go to standard error; show, warnings and info go to standard output.
     */
    public static void reportError(String message) {
        System.err.println(Msg.msg("error") + ": " + message);
    }

    public static void reportWarning(String message) {
        System.out.println(Msg.msg("warning") + ": " + message);
    }

    public static void reportInfo(String message) {
        System.out.println(Msg.msg("info") + ": " + message);
    }
}
