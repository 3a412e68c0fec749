/*
 * Tests Genius2's login and request flow end to end: GeniusApiStub, on a free port, plays the
 * Genius server; HttpServer receives the redirect; and plain URL reads play the browser. Each test
 * gets a fresh temporary saveHome and login page, a new Genius2 instance, and cleared static
 * secretState, authorizationCode and accessToken, so no login carries over between tests. tearDown
 * stops any receiver a test left running.
 */
package de.alrovex.genius;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genius.GeniusApiStub;

/** Runs Genius2 and HttpServer against the stand-in Genius API of stubs/; the tests play the browser. */
class Genius2Test {
    static com.sun.net.httpserver.HttpServer api;
    static String redirectURI;

    @TempDir
    Path folder;
    Path saveHome;
    File loginPage;

    @BeforeAll
    static void startApi() throws IOException {
        api = GeniusApiStub.start(0, "test-client", "test-secret", "test-client-token");
        // Port 0 makes the OS pick a free port; the socket is closed at once, so HttpServer can
        // bind that port later for every test.
        try (ServerSocket free = new ServerSocket(0)) {
            redirectURI = "http://localhost:" + free.getLocalPort() + "/callback";
        }
    }

    @AfterAll
    static void stopApi() {
        api.stop(0);
    }

    @BeforeEach
    void setUp() throws IOException {
        saveHome = Files.createDirectories(folder.resolve("saveHome"));
        loginPage = Files.writeString(folder.resolve("login.html"), "<p>Logged in</p>").toFile();
        Genius2.genius = newGenius("test-client-token");
        // Points Genius2's static API address at the stub instead of the real service.
        Genius2.apiURL = "http://localhost:" + api.getAddress().getPort();
        Genius2.secretState = Genius2.authorizationCode = Genius2.accessToken = null;
    }

    @AfterEach
    void tearDown() {
        HttpServer.stop();
    }

    /**
     * The client-token test calls this without assigning the result, so it relies on the
     * constructor alone changing the state that makeClientRequest reads.
     */
    Genius2 newGenius(String clientAccessToken) {
        return new Genius2("test-client", "test-secret", clientAccessToken, redirectURI, saveHome.toString(), "hash", loginPage);
    }

    static String get(String url) throws IOException {
        // URL.openStream follows HTTP redirects by default, so a read of /oauth/authorize follows
        // the stub's 302 to the receiver and returns the login page.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void secretStateIsGeneratedOnceSavedAndReadBack() throws IOException {
        String state = Genius2.getSecretState();
        // A 32-character lowercase hex string, i.e. 16 random bytes.
        assertTrue(state.matches("[0-9a-f]{32}"), state);
        assertEquals(state, Files.readString(saveHome.resolve("secretState")));
        // Clearing the field forces the next call to read the state back from the saved file.
        Genius2.secretState = null;
        assertEquals(state, Genius2.getSecretState());
    }

    @Test
    void loginCallbackStoresTheCodeOnlyForTheSecretState() throws IOException {
        Genius2.secretState = Genius2.getSecretState();
        HttpServer.start();
        // A wrong state still gets the login page, but no code is stored in memory or on disk. The
        // receiver stays up, so the correct callback on the next request still reaches it.
        assertEquals("<p>Logged in</p>", get(redirectURI + "?code=forged&state=wrong"));
        assertNull(Genius2.authorizationCode);
        assertFalse(Files.exists(saveHome.resolve("authorizationCode")));
        assertEquals("<p>Logged in</p>", get(redirectURI + "?code=abc&state=" + Genius2.secretState));
        // Clearing the field makes getAuthorizationCode load "abc" from the file the accepted
        // callback wrote.
        Genius2.authorizationCode = null;
        assertEquals("abc", Genius2.getAuthorizationCode());
    }

    @Test
    void doOnLoginCancelStopsTheReceiver() {
        HttpServer.start();
        Genius2.genius.doOnLoginCancel();
        // The cancel closed the receiver's port, so the connection is refused.
        assertThrows(ConnectException.class, () -> get(redirectURI + "?code=abc&state=x"));
    }

    @Test
    void logoutDeletesTheSavedFiles() throws IOException {
        Files.writeString(saveHome.resolve("authorizationCode"), "code");
        Files.writeString(saveHome.resolve("accessToken"), "token");
        // The two saved files alone count as logged in, since the static fields are still null
        // here.
        assertTrue(Genius2.isLoggedIn());
        Genius2.logout();
        assertFalse(Genius2.isLoggedIn());
        assertEquals(0, saveHome.toFile().list().length);
    }

    @Test
    void generateMD5GivesTheKnownHash() {
        // The standard MD5 test vector, given as lowercase hex.
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", Genius2.generateMD5("The quick brown fox jumps over the lazy dog"));
    }

    @Test
    void makeRequestNeedsGeniusSet() {
        Genius2.genius = null;
        assertThrows(RuntimeException.class, () -> Genius2.makeRequest(Genius2.apiURL + "/account"));
    }

    @Test
    void loginThroughTheBrowserThenMakeRequestReturnsTheAccount() throws Exception {
        Genius2.secretState = Genius2.getSecretState();
        assertThrows(HeadlessException.class, Genius2::makeUserLogin); //starts HttpServer, then finds no browser
        // The stub redirects to redirectURI with a fresh code and the secret state; the receiver
        // accepts it, stores the code and serves the page.
        assertEquals("<p>Logged in</p>", get(Genius2.apiURL + "/oauth/authorize?client_id=test-client&redirect_uri=" + redirectURI
                + "&scope=me&state=" + Genius2.secretState + "&response_type=code"));
        assertNotNull(Genius2.authorizationCode);

        // The stub answers /account only for a token it issued from /oauth/token, which also
        // requires the code's redirect_uri to match. A successful reply therefore shows that
        // Genius2 exchanged the code.
        JSONObject account = new JSONObject(Genius2.makeRequest(Genius2.apiURL + "/account"));
        assertEquals("stand-in-user", account.getJSONObject("response").getJSONObject("user").getString("login"));
        assertEquals(Genius2.accessToken, Files.readString(saveHome.resolve("accessToken")));
        assertTrue(Genius2.isLoggedIn());
        // The stub has no /songs context, so HttpServer answers 404.
        Genius2.makeRequest(Genius2.apiURL + "/songs/0"); //404, not a refused token: the login stays
        assertTrue(Genius2.isLoggedIn());
    }

    @Test
    void refusedTokenClearsTheSavedFilesAndLogsInAgain() throws IOException {
        Genius2.assignSecretState("old-state");
        Files.writeString(saveHome.resolve("authorizationCode"), "old-code");
        Files.writeString(saveHome.resolve("accessToken"), "revoked-token");
        // "revoked-token" was never issued by the stub, so /account returns 401. Genius2 then
        // clears the saved login and starts a new one, which fails for lack of a browser.
        assertThrows(HeadlessException.class, () -> Genius2.makeRequest(Genius2.apiURL + "/account"));
        assertFalse(Files.exists(saveHome.resolve("accessToken")));
        assertFalse(Files.exists(saveHome.resolve("authorizationCode")));
        assertNotEquals("old-state", Genius2.secretState);
    }

    @Test
    void makeClientRequestReturnsTheMatchingSongs() {
        String hits = new JSONObject(Genius2.makeClientRequest(Genius2.apiURL + "/search?q=queen"))
                .getJSONObject("response").getJSONArray("hits").toString();
        assertTrue(hits.contains("Bohemian Rhapsody") && hits.contains("Under Pressure"), hits);
        // The search matches the query against title or artist, ignoring case: "queen" hits the
        // artist Queen twice and nothing by The Beatles.
        assertFalse(hits.contains("Hey Jude"), hits);
    }

    @Test
    void makeClientRequestFailsWithoutAnAcceptedClientToken() {
        newGenius(null);
        assertEquals("No client access token was specified",
                assertThrows(RuntimeException.class, () -> Genius2.makeClientRequest(Genius2.apiURL + "/search?q=a")).getMessage());
        // The stub gives 401 for any token other than its client token or one it issued.
        newGenius("unknown-token");
        assertEquals("Client access token has been denied",
                assertThrows(RuntimeException.class, () -> Genius2.makeClientRequest(Genius2.apiURL + "/search?q=a")).getMessage());
    }
}
