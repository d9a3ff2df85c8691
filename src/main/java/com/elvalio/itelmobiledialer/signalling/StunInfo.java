/*
 * Holds what the switch reported in its STUN_OK answer: feature flags, signup numbers, server
 * ports, video codec and operator details. parse fills the public fields from the answer's fields,
 * and the rest of the app reads them afterwards.
 */
package com.elvalio.itelmobiledialer.signalling;

import java.util.ArrayList;

/** The switch's feature flags and server ports, from its STUN_OK answer. */
public final class StunInfo {
    public boolean VOIP, CALLTHROUGH, IM, FILE_TRANSFER, AUTO_PROVISION;
    public ArrayList<String> signupNumbers = new ArrayList<>();
    public int smsServerPort, mobileTopUpServerPort, moneyTransferServerPort, httpPort, videoCodec;
    public String operatorName = "", operatorWebsite = "";

    /** Reads the "key=value" fields after the verb. */
    void parse(String[] fields) {
        // Starts at 1 because fields[0] is the verb. The other fields may come in any order, and
        // keys the switch sends that are not listed below are ignored.
        for (int i = 1; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            // Only the value is passed through SIPProvider.dec, and the key is matched exactly as
            // sent. The split is at the first '=', so a value may itself contain '='.
            String key = fields[i].substring(0, eq), value = SIPProvider.dec(fields[i].substring(eq + 1));
            // A flag is set only by the exact value "1"; any other value, such as "0" or "yes",
            // clears it.
            boolean on = value.equals("1");
            switch (key) {
            case "VOIP": VOIP = on; break;
            case "CALLTHROUGH": CALLTHROUGH = on; break;
            case "IM": IM = on; break;
            case "FILE_TRANSFER": FILE_TRANSFER = on; break;
            case "AUTO_PROVISION": AUTO_PROVISION = on; break;
            case "signup":
                // A comma list such as "123,,456" yields 123 and 456 because empty entries are
                // dropped. Numbers are appended, so a second signup field adds to the list.
                for (String number : value.split(","))
                    if (number.length() > 0) signupNumbers.add(number);
                break;
            case "sms_port": smsServerPort = Integer.parseInt(value); break;
            case "topup_port": mobileTopUpServerPort = Integer.parseInt(value); break;
            case "money_port": moneyTransferServerPort = Integer.parseInt(value); break;
            case "http_port": httpPort = Integer.parseInt(value); break;
            case "codec": videoCodec = Integer.parseInt(value); break;
            case "operator": operatorName = value; break;
            case "website": operatorWebsite = value; break;
            }
        }
    }
}
