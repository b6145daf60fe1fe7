// Stand-in for the accounts library that earlier app versions used (not part of this project): an
// account and the blob form its serializer writes into the legacy accounts database.
package com.telvovia.meetingclient.common.accounts;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class Account {
    public static class PhoneNumberGroup {
        public final String countryIsoCode;
        public final String phoneNumber;

        public PhoneNumberGroup(String countryIsoCode, String phoneNumber) {
            this.countryIsoCode = countryIsoCode;
            this.phoneNumber = phoneNumber;
        }
    }

    public static abstract class Origin {
    }

    public long localId;
    public boolean isLegacyAccount;
    public String userDescription;
    public String serverId;
    public String serverAccessToken;
    public String serverAccessCode;
    public String serverPin;
    public PhoneNumberGroup userPhoneNumberGroup;
    public Origin userAccountOrigin;

    public static class Utils {
        public static String getPhoneNumberForBridge(Account account) {
            return account.userPhoneNumberGroup != null ? account.userPhoneNumberGroup.phoneNumber : null;
        }
    }

    public static class Serialization {
        public static byte[] serializeAccount(Account account) throws JSONException {
            JSONObject json = new JSONObject()
                    .put("legacy", account.isLegacyAccount)
                    .putOpt("description", account.userDescription)
                    .putOpt("serverId", account.serverId)
                    .putOpt("accessToken", account.serverAccessToken)
                    .putOpt("accessCode", account.serverAccessCode)
                    .putOpt("pin", account.serverPin);
            if (account.userPhoneNumberGroup != null) {
                json.put("country", account.userPhoneNumberGroup.countryIsoCode)
                        .putOpt("phoneNumber", account.userPhoneNumberGroup.phoneNumber);
            }
            if (account.userAccountOrigin instanceof AccountOriginType1) {
                json.put("origin", 1).putOpt("wallPassword", ((AccountOriginType1) account.userAccountOrigin).wallPassword);
            } else if (account.userAccountOrigin instanceof AccountOriginType4) {
                json.put("origin", 4).putOpt("wallPassword", ((AccountOriginType4) account.userAccountOrigin).wallPassword);
            }
            return json.toString().getBytes(StandardCharsets.UTF_8);
        }

        public static Account deserializeAccount(byte[] blob) throws JSONException {
            JSONObject json = new JSONObject(new String(blob, StandardCharsets.UTF_8));
            Account account = new Account();
            account.isLegacyAccount = json.optBoolean("legacy");
            account.userDescription = json.optString("description", null);
            account.serverId = json.optString("serverId", null);
            account.serverAccessToken = json.optString("accessToken", null);
            account.serverAccessCode = json.optString("accessCode", null);
            account.serverPin = json.optString("pin", null);
            if (json.has("country")) {
                account.userPhoneNumberGroup = new PhoneNumberGroup(json.getString("country"), json.optString("phoneNumber", null));
            }
            switch (json.optInt("origin")) {
                case 1:
                    account.userAccountOrigin = new AccountOriginType1(json.optString("wallPassword", null));
                    break;
                case 4:
                    account.userAccountOrigin = new AccountOriginType4(json.optString("wallPassword", null));
                    break;
            }
            return account;
        }
    }
}
