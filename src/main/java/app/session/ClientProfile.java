/*
 * Holds a client's account, token, device, locale, region and label, trimmed on construction, with
 * locale lowercased under Locale.ROOT and the device passed through BindingSupport.normalizeCode.
 */
package app.session;

import java.util.Locale;

import aiui.util.BindingSupport;

public final class ClientProfile {
    public final String accessToken,deviceId,locale,region,label,accountId;
    public ClientProfile(String account,String token,String device,String locale,String region,String unused,String label){this.accountId=account.trim();this.accessToken=token.trim();this.deviceId=BindingSupport.normalizeCode(device);this.locale=locale.trim().toLowerCase(Locale.ROOT);this.region=region.trim();this.label=label.trim();}
    }
