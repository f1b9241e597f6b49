/*
 * Tests the v2 sign-in of ProxyFloatingService against TestServer. Each test first builds a v2
 * service with v2Service, which takes the unsigned ping. It then makes calls that TestServer
 * refuses with 403, and records the login requests and the Authorization headers the calls
 * carried. srv.tokenLife decides whether a login succeeds and how long its JWT lives. srv.tokens
 * gains one entry per successful login, so its size counts the sign-ins.
 */
package com.zallavik.floating;

import static com.zallavik.floating.TestServer.assertRefused;
import static org.junit.Assert.*;

import com.zallavik.model.exceptions.ZallaVikServerException;

import java.time.Duration;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.*;

/** The v2 sign-in, through a ProxyFloatingService whose calls carry the token. */
public class AuthTokenManagerTest {
    private TestServer srv;
    private ProxyFloatingService service;

    @Before
    public void setUp() throws Exception {
        // A null socket factory means plain http, and tokenLife starts null, so every login is
        // refused until a test sets it.
        srv = new TestServer(null);
    }

    @After
    public void tearDown() throws Exception {
        service.shutdownScheduler();
        srv.web.shutdown();
    }

    /** A v2 service with a user and password; its ping goes without a token. */
    private void v2Service(boolean disableUserAuth) throws Exception {
        // srv.proxy() turns user auth off by default, so this overrides that flag and adds the
        // credentials that each login body must carry.
        service = new ProxyFloatingService(srv.proxy().disableUserAuth(disableUserAuth).proxyUser("u").proxyPass("p").build());
        assertTrue(service.isV2Api());
        // The constructor sends the ping, so it is the first recorded request, and taking it here
        // leaves the queue starting with the calls made in twoCalls.
        RecordedRequest ping = srv.take();
        assertEquals("/api/v2/ping", ping.getPath());
        assertNull(ping.getHeader("Authorization"));
    }

    /** Makes two calls; returns their Authorization headers, checking the sign-ins between them. */
    private String[] twoCalls(int logins) throws Exception {
        assertRefused(service::getUsers);
        assertRefused(service::getUsers);
        String[] auth = new String[2];
        // call only advances on /auth/users requests, so login requests are checked and skipped
        // wherever they fall before the second users call.
        for (int call = 0; call < 2; ) {
            RecordedRequest r = srv.take();
            if (r.getPath().equals("/api/v2/auth/login")) {
                assertEquals("{\"username\":\"u\",\"password\":\"p\"}", r.getBody().readUtf8());
            } else {
                assertEquals("/api/v2/auth/users", r.getPath());
                auth[call++] = r.getHeader("Authorization");
            }
        }
        // srv.tokens is shared across the whole test, so the count is cumulative: in the first
        // test, 1 after one service, then 3 after the second.
        assertEquals(logins, srv.tokens.size());
        return auth;
    }

    @Test
    public void tokenIsReusedUntilFiveMinutesBeforeItExpires() throws Exception {
        srv.tokenLife = Duration.ofHours(1);
        v2Service(false);
        // A token living an hour is still valid after the second call, so one login serves both.
        String[] auth = twoCalls(1);
        assertEquals("Bearer " + srv.tokens.get(0), auth[0]);
        assertEquals(auth[0], auth[1]);
        // Expiring within five minutes, a token is renewed on every call.
        srv.tokenLife = Duration.ofMinutes(4);
        v2Service(false);
        // Three is the first service's token plus one fresh token for each of these two calls,
        // tokens.get(1) and tokens.get(2).
        auth = twoCalls(3);
        assertEquals("Bearer " + srv.tokens.get(1), auth[0]);
        assertEquals("Bearer " + srv.tokens.get(2), auth[1]);
    }

    @Test
    public void refusedSignInFailsTheCall() throws Exception {
        // tokenLife is null here, so the login gets TestServer's 403, and the service wraps that
        // server exception in a RuntimeException.
        v2Service(false);
        RuntimeException e = assertThrows(RuntimeException.class, service::getUsers);
        assertEquals("Failed to refresh JWT token", e.getMessage());
        assertTrue(e.getCause() instanceof ZallaVikServerException);
        assertEquals("/api/v2/auth/login", srv.take().getPath());
        // The two requests are the ping and the refused login; the users request itself is never
        // sent.
        assertEquals(2, srv.web.getRequestCount());
    }

    @Test
    public void disableUserAuthSignsNotIn() throws Exception {
        srv.tokenLife = Duration.ofHours(1);
        // A login would succeed with this tokenLife, so twoCalls(0) shows none is tried and both
        // calls go without any Authorization header.
        v2Service(true);
        assertArrayEquals(new String[2], twoCalls(0));
    }
}
