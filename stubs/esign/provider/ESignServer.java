// Stand-in for the e-sign provider, an outside server: its API answers {code, msg, data} on its own
// state (the apps it knows, the people who passed its identity check, the contracts it holds).
package esign.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

public final class ESignServer {
    private static final String URL = "https://esign.example.com";
    private static final Map<String, String> SECRETS = new HashMap<>();
    private static final Map<String, Set<String>> CORPS = new HashMap<>();
    private static final Set<String> AUTHED = new HashSet<>();
    private static final Map<String, JSONObject> CONTRACTS = new HashMap<>();
    private static int seq;

    private ESignServer() {
    }

    public static synchronized void reset() {
        SECRETS.clear();
        CORPS.clear();
        AUTHED.clear();
        CONTRACTS.clear();
        seq = 0;
    }

    /** The provider opens an app account for its companies. */
    public static synchronized void addApp(String appId, String secret, List<String> corps) {
        SECRETS.put(appId, secret);
        CORPS.put(appId, new HashSet<>(corps));
    }

    /** A person passes the identity check on the provider's page. */
    public static synchronized void userAuth(String identity) {
        AUTHED.add(identity);
    }

    /** The signer signs a contract on the provider's page. */
    public static synchronized String userSign(String contractNo) {
        JSONObject c = CONTRACTS.get(contractNo);
        if (c == null || !"1".equals(c.getString("status")) || !AUTHED.contains(c.getString("identity"))) {
            return "refused";
        }
        c.put("status", "2");
        return "signed";
    }

    /** One API call of an app. */
    public static synchronized JSONObject call(String appId, String secret, String api, JSONObject req) {
        if (secret == null || !secret.equals(SECRETS.get(appId))) {
            return fail("appId or appSecret is wrong");
        }
        String no = req.getString("contractNo");
        JSONObject c = no == null ? null : CONTRACTS.get(no);
        if (no != null && (c == null || !appId.equals(c.getString("appId")))) {
            return fail("contract " + no + " not found");
        }
        JSONObject data = new JSONObject();
        switch (api) {
            case "seal.query": {
                String corp = req.getString("thirdCorpId");
                if (corp != null && !corp.isEmpty() && !CORPS.get(appId).contains(corp)) {
                    return fail("company " + corp + " not found");
                }
                data.put("seals", new ArrayList<>(CORPS.get(appId)));
                return ok(data);
            }
            case "contract.abolish": {
                JSONObject pre = CONTRACTS.get(req.getString("preContractNo"));
                if (pre == null || !"2".equals(pre.getString("status"))) {
                    return fail("contract " + req.getString("preContractNo") + " is not signed");
                }
                pre.put("status", "4");
                return create(appId, req);
            }
            case "contract.create":
                return create(appId, req);
            case "contract.signurl":
                if (!"1".equals(c.getString("status")) || !AUTHED.contains(c.getString("identity"))) {
                    return fail("contract " + no + " cannot be signed now");
                }
                data.put("signUrl", URL + "/sign/" + no);
                return ok(data);
            case "contract.status":
                data.put("status", c.getString("status"));
                return ok(data);
            case "contract.companysign":
                c.put("companySigned", req.get("lawEntityId"));
                return ok(links(c));
            case "contract.links":
                return ok(links(c));
            case "contract.cancel":
                if (!"1".equals(c.getString("status"))) {
                    return fail("contract " + no + " cannot be cancelled");
                }
                c.put("status", "3");
                return ok(data);
            default:
                return fail("unknown api " + api);
        }
    }

    private static JSONObject create(String appId, JSONObject req) {
        JSONObject files = req.getJSONObject("files");
        if (files == null || files.isEmpty()) {
            return fail("no file to sign");
        }
        String no = "HT" + (++seq);
        JSONObject c = new JSONObject();
        c.putAll(req);
        c.put("appId", appId);
        c.put("status", "1");
        CONTRACTS.put(no, c);
        JSONObject data = new JSONObject();
        data.put("contractNo", no);
        if (AUTHED.contains(req.getString("identity"))) {
            data.put("signUrl", URL + "/sign/" + no);
        } else {
            data.put("authUrl", URL + "/auth/" + req.getString("identity") + "?contract=" + no);
        }
        return ok(data);
    }

    private static JSONObject links(JSONObject c) {
        JSONObject data = new JSONObject();
        String no = CONTRACTS.entrySet().stream().filter(e -> e.getValue() == c).findFirst().get().getKey();
        List<String> downloads = new ArrayList<>();
        c.getJSONObject("files").keySet().forEach(f -> downloads.add(URL + "/download/" + no + "/" + f + ".pdf"));
        data.put("download", downloads);
        data.put("pc", URL + "/view/pc/" + no);
        data.put("mobile", URL + "/view/m/" + no);
        return data;
    }

    private static JSONObject ok(JSONObject data) {
        JSONObject r = new JSONObject();
        r.put("code", 0);
        r.put("data", data);
        return r;
    }

    private static JSONObject fail(String msg) {
        JSONObject r = new JSONObject();
        r.put("code", 1);
        r.put("msg", msg);
        return r;
    }
}
