package unnamed;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import phone.Midlet;

public final class SmsConfig {

    public static String wapLinkKey = "WAP-Link";
    public static String smsNumberKey = "SMS-Number";
    public static String smsContentKey = "SMS-Content";
    public static String smsPriceKey = "SMS-Price";
    public static String[] smsNumbers = {"5550", "5551", "5552"};
    public static String smsSuffix = "0";
    public static String defaultSmsContent = "100+APP_ID";
    public static String[] prices = new String[] {"$2.99", "$1.99", "$0.99"};
    public static String[] smsUrls = null;
    public static String smsText = defaultSmsContent;
    public static byte smsStatus = 1;
    public static int jarSize = -1;

    public static void loadConfig() {

        String value = null;

        if ((value = ((MIDlet) Midlet.instance).getAppProperty("MIDlet-Jar-Size")) != null && value != "") {
            try {
                jarSize = Integer.parseInt(value);
            } catch (Exception e) {
                ;
            }
        }

        if (jarSize > 0) {

            if ((value = ((MIDlet) Midlet.instance).getAppProperty("Property-SMS-Number")) != null && value != "") {
                smsNumberKey = value;
            }

            if ((value = ((MIDlet) Midlet.instance).getAppProperty("Property-SMS-Content")) != null && value != "") {
                smsContentKey = value;
            }

            if ((value = ((MIDlet) Midlet.instance).getAppProperty("Property-SMS-Price")) != null && value != "") {
                smsPriceKey = value;
            }

            // the descriptor stores each number encoded with the jar size
            if ((value = ((MIDlet) Midlet.instance).getAppProperty(smsNumberKey)) != null && value != "") {
                smsNumbers[0] = (new StringBuffer()).append("").append(54321 + Integer.parseInt(value) ^ jarSize << 2).toString();
            }

            if ((value = ((MIDlet) Midlet.instance).getAppProperty((new StringBuffer()).append(smsNumberKey).append("2").toString())) != null) {
                smsNumbers[1] = (new StringBuffer()).append("").append(54321 + Integer.parseInt(value) ^ jarSize << 2).toString();
            }

            if ((value = ((MIDlet) Midlet.instance).getAppProperty((new StringBuffer()).append(smsNumberKey).append("3").toString())) != null) {
                smsNumbers[2] = (new StringBuffer()).append("").append(54321 + Integer.parseInt(value) ^ jarSize << 2).toString();
            }

            if ((value = ((MIDlet) Midlet.instance).getAppProperty(smsPriceKey)) != null && value != "") {
                prices[0] = value.toLowerCase();
            }

            if ((value = ((MIDlet) Midlet.instance).getAppProperty((new StringBuffer()).append(smsPriceKey).append("2").toString())) != null) {
                prices[1] = value.toLowerCase();
            }

            if ((value = ((MIDlet) Midlet.instance).getAppProperty((new StringBuffer()).append(smsPriceKey).append("3").toString())) != null) {
                prices[2] = value.toLowerCase();
            }

            if ((value = ((MIDlet) Midlet.instance).getAppProperty(smsContentKey)) != null && value != "") {
                defaultSmsContent = value;
            }

            if ((value = ((MIDlet) Midlet.instance).getAppProperty(wapLinkKey)) != null && value != "") {
                Game.URL1 = (String) value;
            }
        }

        configureSms(smsNumbers[0], defaultSmsContent);
        System.gc();
    }

    public static void configureSms(String number, String text)
    {
        smsUrls = (new String[] {
            (new StringBuffer()).append("sms://").append(number).toString(), (new StringBuffer()).append("sms://").append(number).append(":").append(smsSuffix).toString()
        });
        smsText = text;
    }

    public static boolean sendSms() {

        smsStatus = (byte) 1;
        MessageConnection connection = null;
        TextMessage message = null;
        int attempt = 0;

        while (true) {

            if (attempt < 2) {

                try {

                    if ((smsUrls[Achievements.smsOrder[attempt]]) != null) {

                        connection = null;
                        connection = (MessageConnection) Connector.open(smsUrls[Achievements.smsOrder[attempt]]);
                        message = (TextMessage) connection.newMessage("text");
                        message.setPayloadText(smsText);
                        connection.send((Message) message);

                        // the address that worked is tried first next time
                        if (attempt > 0) {
                            byte first = Achievements.smsOrder[0];
                            Achievements.smsOrder[0] = Achievements.smsOrder[attempt];
                            Achievements.smsOrder[attempt] = (byte) first;
                        }

                        smsStatus = (byte) 0;
                        break;
                    }

                } catch (Exception e) {

                    if (attempt == 1) {
                        smsStatus = -1;
                    }

                } finally {

                    if (connection != null) {

                        try {
                            ((Connection) connection).close();
                        } catch (Exception e) {
                            ;
                        }
                    }

                    connection = null;
                    System.gc();
                }

                ++attempt;
                continue;
            }

            break;
        }

        if (smsStatus == 0) {
            return true;
        }

        return false;
    }
}
