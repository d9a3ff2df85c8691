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
        for (int i = 1; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            String k = fields[i].substring(0, eq), v = SIPProvider.dec(fields[i].substring(eq + 1));
            boolean on = v.equals("1");
            switch (k) {
            case "VOIP": VOIP = on; break;
            case "CALLTHROUGH": CALLTHROUGH = on; break;
            case "IM": IM = on; break;
            case "FILE_TRANSFER": FILE_TRANSFER = on; break;
            case "AUTO_PROVISION": AUTO_PROVISION = on; break;
            case "signup":
                for (String n : v.split(","))
                    if (n.length() > 0) signupNumbers.add(n);
                break;
            case "sms_port": smsServerPort = Integer.parseInt(v); break;
            case "topup_port": mobileTopUpServerPort = Integer.parseInt(v); break;
            case "money_port": moneyTransferServerPort = Integer.parseInt(v); break;
            case "http_port": httpPort = Integer.parseInt(v); break;
            case "codec": videoCodec = Integer.parseInt(v); break;
            case "operator": operatorName = v; break;
            case "website": operatorWebsite = v; break;
            }
        }
    }
}
