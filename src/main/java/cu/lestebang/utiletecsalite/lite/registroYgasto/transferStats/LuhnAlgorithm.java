package cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats;

class LuhnAlgorithm {
    private static int sum;

    private static boolean isValidCardNumber(String cardNumber) {
        int checksum = 0; // running checksum total
        int j = 1;   // takes value of 1 or 2

        // Process each digit one by one starting from the last
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            int calc = 0; // double the value of every second digit

            try {
                calc = Integer.parseInt(cardNumber.substring(i, i + 1)) * j;
            } catch (NumberFormatException nfe) {
                return false;
            }

            // If doubling of a number results in a two digits number
            // i.e greater than 9(e.g., 6 * 2 = 12), then add the digits
            // of the product (e.g., 12: 1 + 2 = 3, 15: 1 + 5 = 6),
            // to the sum total
            if (calc > 9) {
                calc = calc - 9;
            }

            // add the calc to the total checksum
            checksum += calc;
            // Switch the value of j
            j = (j % 2) + 1;
        }

        // Check if the total checksum is divisible by 10. If the total
        // checksum is divisible by 10 then the card number is valid
        // per the Luhn algorithm, otherwise it is not valid.

        sum = checksum;
        return (checksum % 10 == 0);
    }
    private static String isgenerateFromNum(String ReverseUnlock) {
        int checksum = 0; // running checksum total
        int j = 1;   // takes value of 1 or 2

        // Process each digit one by one starting from the last
        for (int i = ReverseUnlock.length() - 1; i >= 0; i--) {
            int calc = 0; // double the value of every second digit

            try {
                calc = Integer.parseInt(ReverseUnlock.substring(i, i + 1)) * j;
            } catch (NumberFormatException nfe) {
                return "0";
            }

            // If doubling of a number results in a two digits number
            // i.e greater than 9(e.g., 6 * 2 = 12), then add the digits
            // of the product (e.g., 12: 1 + 2 = 3, 15: 1 + 5 = 6),
            // to the sum total
            if (calc > 9) {
                calc = calc - 9;
            }

            // add the calc to the total checksum
            checksum += calc;
            // Switch the value of j
            j = (j % 2) + 1;
        }

        return String.valueOf(checksum) + String.valueOf(sum);
    }

    public static boolean unlock(String ImeiRead, String cellRead, String codeRead) {
        boolean unlock = false;
        // only stores the IMEI checksum in sum; the validity result is not used
        isValidCardNumber(ImeiRead);
        String generate = isgenerateFromNum(cellRead);
        if(generate.equals(codeRead)) {
            unlock = true;
        }
        return unlock;
    }
}
