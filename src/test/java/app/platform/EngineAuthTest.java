/*
 * Takes one device through the engine's access rules against a real approval backend process.
 * Requests without the token get 403, and a CORS preflight gets 204. With the token but no
 * approval, guarded routes answer 403 "Device not approved". An empty invite code is refused. The
 * configured invite code approves the device and starts the engine. After that the token also
 * works as a header, and refresh and status both report approval. The backend process is destroyed
 * in finally, so it ends even when an assertion fails.
 */
package app.platform;

import static app.platform.EngineSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineAuthTest {
    @Test
    public void tokenAndApprovalGateTheRoutes() throws Exception {
        StreamServer engine = EngineSupport.engine();
        Process backend = EngineSupport.startBackend(engine);
        try {
            String token = engine.token;
            assertEquals(403, call(engine, "GET", "/health", null, null).code);
            assertEquals(204, call(engine, "OPTIONS", "/health", null, null).code);
            // /pair answers without the token, with ok false.
            assertEquals("{\"ok\":false}", call(engine, "GET", "/pair", null, null).text());

            // A backend that has not approved this device reports it unapproved.
            assertFalse(new JSONObject(call(engine, "POST", "/auth/refresh", token, "").text()).getBoolean("approved"));
            EngineSupport.Reply gated = call(engine, "GET", "/health", token, null);
            assertEquals(403, gated.code);
            assertEquals("Device not approved", new JSONObject(gated.text()).getString("error"));

            // An empty inviteCode leaves the device unapproved.
            assertFalse(new JSONObject(call(engine, "POST", "/auth/register", token, "{\"inviteCode\":\"\",\"name\":\"Phone\"}").text()).getBoolean("approved"));
            JSONObject registered = new JSONObject(call(engine, "POST", "/auth/register", token,
                "{\"inviteCode\":\"" + EngineSupport.INVITE_CODE + "\",\"name\":\"Phone\"}").text());
            assertTrue(registered.getBoolean("approved"));
            assertTrue(engine.started.get());

            // With a null token argument, no k parameter is added, so this checks that the
            // x-bh-token header alone is accepted.
            EngineSupport.Reply health = call(engine, "GET", "/health", null, null, "x-bh-token", token);
            assertEquals(200, health.code);
            assertEquals("{\"ok\":true,\"engine\":\"android-ytdlp\"}", health.text());
            assertTrue(new JSONObject(call(engine, "POST", "/auth/refresh", token, "").text()).getBoolean("approved"));
            assertTrue(new JSONObject(call(engine, "GET", "/auth/status", token, null).text()).getBoolean("approved"));
        } finally {
            backend.destroy();
        }
    }
}
