/*
 * The app's start under its host: launches MainActivity under Robolectric (AppHost) and plays the
 * web app and the user from a file of JSON lines (-Dcalls=FILE), printing every answer. A line is
 * one of: {"call": method, "options": {...}} a plug-in call as native-bridge.js posts it;
 * {"page": {"id", "method", "args"}} a message from the open portal page on its SyncBridge port;
 * {"press": label} a dialog button; {"pin": digits} typed into the PIN field, then Continue;
 * {"fingerprint": true} the finger accepted; {"signin": [user, password]} the site's login page;
 * {"otherDevice": [user, password, role]} another phone taking the account's live app session;
 * {"site": "down"|"up"|"reset"} the site stand-in's controls; {"intercept": url} the open page
 * requesting a school-site file; {"legacyVault": {"pin", "items"}} what the app's earlier
 * version left in its PIN vault; {"relaunch": true} Android starting MainActivity again on the same
 * phone (preferences, keystore keys and cookies stay), then the push tokens the site holds for the
 * last signed-in user once the stored one is among them.
 */
package za.co.norravia.app;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.webkit.WebResourceResponse;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        host.out = System.out;
        List<String> pending = new ArrayList<>();
        String user = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            JSONObject step = new JSONObject(line);
            if (step.has("call")) {
                pending.add(host.post(step.getString("call"), step.optJSONObject("options")));
            } else if (step.has("page")) {
                JSONObject reply = host.page(step.getJSONObject("page"));
                System.out.println(reply == null ? "[page] the open page has no port" : "page <- " + reply);
            } else if (step.has("press")) {
                host.press(step.getString("press"));
            } else if (step.has("pin")) {
                CharSequence error = host.pin(step.getString("pin"));
                if (error != null) System.out.println("[PIN field] " + error);
            } else if (step.has("fingerprint")) {
                host.fingerprint();
            } else if (step.has("signin")) {
                user = step.getJSONArray("signin").getString(0);
                System.out.println("signed in: " + AppHost.signIn(user, step.getJSONArray("signin").getString(1)));
            } else if (step.has("otherDevice")) {
                JSONArray other = step.getJSONArray("otherDevice");
                AppHost.otherDevice(other.getString(0), other.getString(1), other.getString(2));
            } else if (step.has("site")) {
                AppHost.site(step.getString("site"));
            } else if (step.has("intercept")) {
                WebResourceResponse response = host.intercept(step.getString("intercept"));
                System.out.println(response == null ? "intercept: left to the WebView"
                        : "intercept: " + response.getMimeType() + " " + response.getResponseHeaders()
                        + " " + AppHost.read(response.getData()).length + " bytes");
            } else if (step.has("legacyVault")) {
                JSONObject vault = step.getJSONObject("legacyVault");
                host.legacyVault(vault.getString("pin"), vault.getJSONArray("items"));
            } else if (step.has("relaunch")) {
                Robolectric.buildActivity(MainActivity.class).setup();
                System.out.println("[relaunch] MainActivity started again");
                if (user != null) {
                    String stored = JSONObject.quote(host.main.getSharedPreferences("school_device",
                            Context.MODE_PRIVATE).getString("push_token", ""));
                    URL site = new URL(AppHost.SITE + "/__stub/push-tokens/" + user);
                    String[] tokens = {""};
                    host.until(() -> (tokens[0] = new String(AppHost.read(site.openStream()), UTF_8))
                            .contains(stored), 10000);
                    System.out.println("[site] push tokens of " + user + ": " + tokens[0]);
                }
            }
            for (String id : new ArrayList<>(pending)) {
                JSONObject answer = host.answer(id);
                if (answer == null) break;
                pending.remove(id);
                System.out.println("SchoolPortal." + answer.getString("methodName") + " -> " + answer);
            }
        }
    }
}
