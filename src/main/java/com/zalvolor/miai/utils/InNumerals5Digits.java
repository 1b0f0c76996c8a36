/*
 * Turns spoken English number words into numbers in two independent ways. inNumerals adds up word
 * values: it splits the phrase around "thousand" and "hundred" and looks each word up through
 * wordtonum, giving an int up to 99,999 for the phrasings it handles; main runs it on the
 * command-line words or on testcase1. replaceNumbers builds a digit string instead. It splits at
 * "point", "million" and "thousand", turns each word group into three digits with the DIGITS, TENS
 * and TEENS tables and readTeen, and appends one digit for each word after the point. The two
 * paths share no state.
 */
package com.zalvolor.miai.utils;

import java.util.Arrays;
import java.util.StringTokenizer;

public class InNumerals5Digits {

// Assumptions:
//  these words are valid inputs
//  numbers are invalid i.e.  20 min
//  you are not saying sixty five two
//  you are not saying five thousand eight eight three, it has to be fifty eight eighty three


        static final String TAG = "InNumerals";

        /**
         * Traced through inNumerals: "ninety nine" before thousand gives (90 + 9) * 1000 = 99000,
         * "nine" before hundred adds 900, and "ninety nine" after it adds 99, for 99999.
         */
        static String testcase1 = "ninety nine thousand nine hundred ninety nine";

         public static void main(String args[]) {

        InNumerals5Digits obj_InNumerals = new InNumerals5Digits();
        // the words given, else the test case
        System.out.println(obj_InNumerals.inNumerals(args.length > 0 ? String.join(" ", args) : testcase1));

        }
        /**
         * DIGITS[i] is i + 1, and TENS[i] is 10 * (i + 1). TENS[0] is null because "ten" sits in
         * TEENS, where TEENS[i] is 10 + i.
         */
        public static final String [] DIGITS = {"one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};
        public static final String [] TENS   = {null, "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};
        public static final String [] TEENS   = {"ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"};
        /**
         * replaceNumbers uses these by index: 0 marks a hundreds digit, 1 and 2 split the thousand
         * and million groups, and 3 splits off the decimal part.
         */
        public static final String [] MAGNITUDES   = {"hundred","thousand","million","point"};
        //Words that represent zero
        public static final String [] ZERO   = {"zero","oh"};



        /**
         * Words are split on single spaces and must be lowercase to match wordtonum. Phrasings
         * outside the handled cases contribute 0 rather than raising an error.
         */
        public int inNumerals(String input) {

            String[] words = input.split(" ");
            int length_words = words.length;
            int total = 0;

            if(input.equals("zero")) // <-- if they just say zero, return zero
                return 0;

            // One or two words before "thousand" are summed and multiplied by 1000, e.g. "forty
            // two thousand" gives (40 + 2) * 1000 = 42000. Three or more words there add nothing.
            if(input.contains("thousand")) { // contains thousand

                String front_number = input.substring(0, input.indexOf("thousand"));

                String [] thousand_array = front_number.split(" ");

                int length_of_thousand_array = thousand_array.length;

                if (length_of_thousand_array == 2)
                    total = total + (((wordtonum(thousand_array[0]) + wordtonum(thousand_array[1])) * 1000));

                if (length_of_thousand_array == 1)
                    total = total + (wordtonum(thousand_array[0]) * 1000)  ;
            }

            // The hundreds digit is the last word before "hundred", so "five thousand three
            // hundred" takes "three" and adds 300. One or two words after "hundred" are then
            // added, e.g. "twenty one" adds 21.
            if(input.contains("hundred")) {
                int hundred_at = input.indexOf("hundred");
                String front_number = input.substring(0, hundred_at );
                String[] hundred = front_number.split(" ");

                int length_of_hundred = hundred.length;
                total = total + (wordtonum(hundred[length_of_hundred-1]) * 100);

                // skip "hundred" and the following space
                String back_number = input.substring(Math.min(hundred_at + "hundred ".length(), input.length()));
                String [] behindhundred = back_number.split(" ");

                int length_of_behindhundred = behindhundred.length;

                // When nothing follows "hundred", the split yields one empty element, and
                // wordtonum returns 0 for it.
                if(length_of_behindhundred == 1)
                    total = total + wordtonum(behindhundred[0]);

                if (length_of_behindhundred == 2) {
                    int sum = wordtonum(behindhundred[0]) + wordtonum(behindhundred[1]);
                    total = total + sum;
                }
            }

            // No "hundred": one or two words (after "thousand" if there is one) are summed, e.g.
            // "sixty five" gives 65 and "two thousand forty two" 2000 + 42. Three or more give 0.
            if(input.contains("thousand"))
                words = input.substring(input.indexOf("thousand") + "thousand".length()).trim().split(" ");
            length_words = words.length;
            if(!(input.contains("hundred"))) {
                // "five thousand" leaves nothing after "thousand"; that trims to one empty word
                // worth 0, so the total stays 5000.
                if (length_words == 1)
                    total = total + wordtonum(words[0]);
                if (length_words == 2) {
                    int sum = wordtonum(words[0]) + wordtonum(words[1]);
                    total = total + sum;
                }
            }

            return total;


        }

        /**
         * Maps one lowercase word to its value. "hundred" and "thousand" map to 100 and 1000. Any
         * word not listed, including "zero", gives 0.
         */
        public int wordtonum(String word_input) {


            switch(word_input){
                case "one":
                    return 1;
                case "two":
                    return 2;
                case "three":
                    return 3;
                case "four":
                    return 4;
                case "five":
                    return 5;
                case "six":
                    return 6;
                case "seven":
                    return 7;
                case "eight":
                    return 8;
                case "nine":
                    return 9;
                case "ten":
                    return 10;
                case "eleven":
                    return 11;
                case "twelve":
                    return 12;
                case "thirteen":
                    return 13;
                case "fourteen":
                    return 14;
                case "fifteen":
                    return 15;
                case "sixteen":
                    return 16;
                case "seventeen":
                    return 17;
                case "eighteen":
                    return 18;
                case "nineteen":
                    return 19;
                case "twenty":
                    return 20;
                case "thirty":
                    return 30;
                case "forty":
                    return 40;
                case "fifty":
                    return 50;
                case "sixty":
                    return 60;
                case "seventy":
                    return 70;
                case "eighty":
                    return 80;
                case "ninety":
                    return 90;
                case "hundred":
                    return 100;
                case "thousand":
                    return 1000;
                default:
                    return 0;
            }
        }



    /**
     * A teen word fills the tens and units slots: TEENS[i] is 10 + i, so tens digit 1, units digit
     * i. Any other word leaves them as they are.
     */
    static void readTeen(String word, int[] threeNumbers) {
        int teen = Arrays.asList(TEENS).indexOf(word);
        if (teen >= 0) {
            threeNumbers[1] = 1;
            threeNumbers[2] = teen;
        }
    }

    /**
     * Returns three digits for each thousand group, keeping leading zeros. For example, "two
     * million five thousand twelve" splits into "two" (002), "five" (005) and "twelve" (012),
     * giving "002005012".
     */
    public static String replaceNumbers (String word){
        String millions[];
        // String.split drops trailing empty parts, so "five point" gives a single element and no
        // decimal dot is added.
        String[] words = word.split(MAGNITUDES[3]);

        // -1 keeps a trailing empty group, so "five thousand" gives "005" + "000".
        millions = words[0].split(MAGNITUDES[2], -1);

        String stringDigits = "";
        for (int column = 0; column < millions.length; column++) {
            String[] thousands = millions[column].split(MAGNITUDES[1], -1);
            for (int row = 0; row < thousands.length; row++) {
                int[] threeNumbers = new int[3];
                threeNumbers[0] = threeNumbers[1] = threeNumbers[2] = 0;

                StringTokenizer st = new StringTokenizer(thousands[row]);
                int sizeOfVoiceCommands = st.countTokens();
                // One word gives 00d for a digit, 0t0 for a tens word, or 01x for a teen. For
                // example, "fifteen" is TEENS[5], so it gives 0, 1, 5, that is "015". The null
                // TENS[0] never equals a word.
                if (sizeOfVoiceCommands == 1) { // If the length of the array is 1 then e.g. "fifteen" or "five"
                    String str = st.nextToken();
                    threeNumbers[0] = 0;
                    for (int i = 0; i < DIGITS.length; i++) {
                        if (str.equals(DIGITS[i])) {
                            threeNumbers[1] = 0;
                            threeNumbers[2] = i + 1;
                        }
                        if (str.equals(TENS[i])) {
                            threeNumbers[1] = i + 1;
                            threeNumbers[2] = 0;
                        }
                    }
                    readTeen(str, threeNumbers);
                } else {
                    // "three hundred" gives 300, and "forty two" gives 042. A first word that is
                    // not a tens word leaves the tens digit at 0.
                    if (st.countTokens() == 2) {// If the size of the array is 2, then one of the two cases must be: 1.one and hundred , 2.twenty and one.
                        String str1 = st.nextToken();
                        String str2 = st.nextToken();
                        if (str2.equals(MAGNITUDES[0])) {
                            for (int i = 0; i < DIGITS.length; i++) {
                                if (str1.equals(DIGITS[i])) {
                                    threeNumbers[0] = i + 1;
                                    threeNumbers[1] = 0;
                                    threeNumbers[2] = 0;
                                }
                            }
                        } else {
                            threeNumbers[0] = 0;
                            for (int i = 0; i < DIGITS.length; i++) {
                                if (str1.equals(TENS[i])) {
                                    threeNumbers[1] = i + 1;
                                }
                                if (str2.equals(DIGITS[i])) {
                                    threeNumbers[2] = i + 1;
                                }
                            }
                        }
                    } else {
                        // The first word sets the hundreds digit. The middle word is skipped
                        // without checking. The third word sets the tens or units, e.g. "two
                        // hundred fifty" gives 250.
                        if (st.countTokens() == 3) {
                            // If the size is 3 then the possibilities are: 1.one, hundred and 'NUM', 2. two hundred and 'NUM',
                            // 3. 'NUM1', hundred and 'NUM2'
                            String str1 = st.nextToken();
                            st.nextToken();
                            String str3 = st.nextToken();
                            for (int i = 0; i < DIGITS.length; i++) {
                                if (str1.equals(DIGITS[i])) {
                                    threeNumbers[0] = i + 1;
                                }
                                if (str3.equals(DIGITS[i])) {
                                    threeNumbers[1] = 0;
                                    threeNumbers[2] = i + 1;
                                }

                                if ((str3.equals(TENS[i]))) {
                                    threeNumbers[1] = i + 1;
                                    threeNumbers[2] = 0;
                                }
                            }
                            readTeen(str3, threeNumbers);
                        } else if (st.countTokens() == 4) {
                            // If the size is 4 then the only possibility is 1.one, hundred and 'NUM1', 'NUM2'
                            String str1 = st.nextToken();
                            st.nextToken();
                            String str3 = st.nextToken();
                            String str4 = st.nextToken();
                            // The third word gives the tens and the fourth the units, e.g. "three
                            // hundred forty two" gives 342. A teen as the fourth word later
                            // overrides both.
                            for (int i = 0; i < DIGITS.length; i++) {
                                if (str1.equals(DIGITS[i])) {

                                    threeNumbers[0] = i + 1;

                                }
                                if (str4.equals(DIGITS[i])) {
                                    threeNumbers[2] = i + 1;
                                }

                                if ((str3.equals(TENS[i]))) {
                                    threeNumbers[1] = i + 1;
                                }
                            }
                            // "one hundred and fifteen"
                            readTeen(str4, threeNumbers);
                        } else {
                            // any other token count yields "000"
                            threeNumbers[0] = 0;
                            threeNumbers[1] = 0;
                            threeNumbers[2] = 0;
                        }
                    }
                }
                // Groups are appended left to right, three digits each, so the string's length is
                // three times the number of groups.
                stringDigits = stringDigits + Integer.toString(threeNumbers[0]) + Integer.toString(threeNumbers[1]) + Integer.toString(threeNumbers[2]);
            }

        }
        // The decimal part exists only when text follows "point". Each zero word adds 0, each
        // digit word adds its digit, and any other word is dropped. For example, "three point one
        // four" gives "003.14".
        if (words.length > 1) {
            StringTokenizer stPoint = new StringTokenizer(words[1]);
            stringDigits = stringDigits + ".";
            System.out.println(stPoint.countTokens() + " decimal digits");
            while (stPoint.hasMoreTokens()) {
                String str = stPoint.nextToken();
                System.out.println(str);
                if (str.equals(ZERO[0]) || str.equals(ZERO[1])) {
                    stringDigits = stringDigits + "0";
                }
                for (int i = 0; i < DIGITS.length; i++) {
                    if (str.equals(DIGITS[i])) {
                        stringDigits = stringDigits + Integer.toString(i + 1);
                    }
                }
            }
        }
        return (stringDigits);
    }


}
