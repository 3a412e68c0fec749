/*
 * Keeps an OAuth login for the Genius API in static fields that are mirrored into three files
 * under a save folder, and sends GET requests signed with either the user's access token or a
 * client access token. The constructor sets the file paths and credentials for the whole class.
 * makeRequest loads the secret state and authorization code from disk, or opens a browser login
 * through openLoginBrowser, then polls until assignAuthorizationCode stores a code whose state
 * matches. getAccessToken trades that code for a token by POSTing to /oauth/token. An HTTP 401
 * wipes the save folder and the fields and restarts the whole flow.
 */
package de.alrovex.genius;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONObject;

public class Genius2 {
    /**
     * Static, so every Genius2 instance shares one set of credentials, and each new constructor
     * call replaces them.
     */
    static String clientID, clientSecret, clientAccessToken, redirectURI;
    /**
     * Volatile because makeRequest polls these in sleep loops, and the writes that end the wait
     * can come from another thread.
     */
    static volatile String secretState, authorizationCode;
    static String accessToken;
    static String hashSource;
    /**
     * makeRequest refuses to run while this is null and calls doOnLoginCancel on it when login
     * times out; the constructor does not assign it.
     */
    public static Genius2 genius;
    /**
     * Can be overridden with the genius.api system property, for example to point at another host;
     * the default is the public API.
     */
    static String apiURL = System.getProperty("genius.api", "https://api.genius.com");

    static File secretStateLocation, authorizationCodeLocation, accessTokenLocation;
    static String saveHomeString;

    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * The folder given as saveHome will be populated with files that hold
     * your secret state, authorization code, and access token.
     * If no secret state is stored yet, a random one is generated.
     * */
    public Genius2(String clientID, String clientSecret, String clientAccessToken, String redirectURI, String saveHome, String hashSource, File loginSuccessHTML) {
        // Paths are joined with "/", so a saveHome of "data" gives data/secretState,
        // data/authorizationCode and data/accessToken.
        secretStateLocation = new File(saveHome+"/secretState");
        authorizationCodeLocation = new File(saveHome+"/authorizationCode");
        accessTokenLocation = new File(saveHome+"/accessToken");
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.clientAccessToken = clientAccessToken;
        this.redirectURI = redirectURI;
        this.hashSource = hashSource;
        HttpServer.loginFile = loginSuccessHTML;
        this.saveHomeString = saveHome;
    }

    public static void makeUserLogin() {
        // Values are inserted without URL encoding, so redirectURI and clientID must already be
        // URL-safe. The state sent here is the one later compared in assignAuthorizationCode.
        String authorizationURL = apiURL + "/oauth/authorize?client_id=" + clientID + "&redirect_uri=" + redirectURI + "&scope=me&state=" + secretState + "&response_type=code";
        openLoginBrowser(authorizationURL);
    }

    public static String getSecretState() {
        BufferedReader br;
        try {
            // Only the first line is read, and an empty file yields null. A missing file raises
            // FileNotFoundException, which is an IOException, so a fresh state is generated and
            // saved instead.
            br = new BufferedReader(new FileReader(secretStateLocation));
            String line = br.readLine();
            br.close();
            return line;
        } catch (IOException e) {
            assignSecretState(generateRandomState());
            return secretState;
        }
    }

    /**
     * 16 random bytes become 32 lowercase hex characters.
     */
    private static String generateRandomState() {
        byte[] bytes = new byte[16];
        STATE_RANDOM.nextBytes(bytes);
        return convertByteArrayToHexString(bytes);
    }

    public static String getAuthorizationCode() {
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(authorizationCodeLocation));
            String line = br.readLine();
            br.close();
            return line;
        } catch (IOException ie) {
            // A missing code file starts the browser login and returns null, which leaves
            // makeRequest waiting for assignAuthorizationCode.
            makeUserLogin();
            return null;
        }
    }

    public static void assignSecretState(String secretState) {
        Genius2.secretState = secretState;
        // Creates the save folder first so the write below does not fail on a first run. A failed
        // write is only printed, and the field keeps the new value.
        new File(saveHomeString).mkdirs();
        try {
            FileWriter writer = new FileWriter(secretStateLocation, false);
            writer.write(Genius2.secretState);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void assignAuthorizationCode(String authorizationCode, String secretState) {
        // The secretState argument must be non-null. On a mismatch the stored code is left as it
        // was, so the message below can still report an earlier code.
        if (secretState.equals(Genius2.secretState)) {
            Genius2.authorizationCode = authorizationCode;
            try {
                FileWriter writer = new FileWriter(authorizationCodeLocation, false);
                writer.write(Genius2.authorizationCode);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("SecretState is wrong");
        }
        System.out.println(Genius2.authorizationCode != null ? "Authorization code present" : "No authorization code");
    }

    public static boolean isLoggedIn() {
        try {
            BufferedReader br = new BufferedReader(new FileReader(Genius2.authorizationCodeLocation));
            String authorizationCode = br.readLine();
            br.close();
            br = new BufferedReader(new FileReader(Genius2.accessTokenLocation));
            String accessToken = br.readLine();
            br.close();
            // True only if both files exist and each has a first line. The single & evaluates both
            // checks. A missing file prints a stack trace and gives false.
            return authorizationCode != null & accessToken != null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Start a request to a REST API. It will automatically wait until user authorization was successful.
     * There may be a Timeout after 60 seconds. The method will fail if you cancelled the user login or
     * if user authorization has timed out. If accessToken wasn't granted, obsoleted data will automatically be deleted and its methods recalled.
     * @param requestURL The url of the rest api. Add a ? to add more get variables.
     * @return The JSON response from the API.
     * @throws InterruptedException
     */
    public static String makeRequest(String requestURL) throws InterruptedException {
        if (genius == null)
            throw new RuntimeException("You have to instantiate the field genius first!");
        if (secretState == null) //Try to load from the saved file
            secretState = getSecretState();
        // Waits with no time limit until secretState is set; getSecretState returns null only for
        // an empty state file.
        while (secretState == null) { //Wait if needed
            Thread.sleep(500);
        }
        if (authorizationCode == null) //Try to load from the saved file
            authorizationCode = getAuthorizationCode();
        // Polls every 500 ms. After 120 polls (60000 ms) the local login server is stopped through
        // doOnLoginCancel and the request fails.
        int timeWaiting = 0;
        while (authorizationCode == null) { //Wait if needed
            Thread.sleep(500);
            timeWaiting+=500;
            if (timeWaiting >= 60000) {
                genius.doOnLoginCancel();
                throw new RuntimeException("User login timed out!");
            }
        }

        HttpURLConnection connection = null;
        StringBuilder builder = new StringBuilder();
        try {
            //Connecting
            String finalURL;
            // For example, .../songs/1 becomes .../songs/1?access_token=T, while .../search?q=x
            // becomes .../search?q=x&access_token=T.
            if (requestURL.contains("?"))
                finalURL = requestURL + "&access_token=" + getAccessToken();
            else
                finalURL = requestURL + "?access_token=" + getAccessToken();
            URL u = new URL(finalURL);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);

            //Retry if access token expired
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                File f[] = new File(saveHomeString).listFiles();
                assert f != null;
                for (File f1 : f) {
                    Files.delete(f1.toPath());
                }
                Genius2.accessToken = null;
                authorizationCode = null;
                secretState = null;
                return Genius2.makeRequest(requestURL);
            }

            //Getting the input
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            assert connection != null;
            connection.disconnect();
        }

        // Returns an empty string whenever reading fails, because errors are only printed.
        return builder.toString();
    }

    /**
     * Uses the fixed client token, so it needs no user login, browser or waiting.
     */
    public static String makeClientRequest(String url) {
        if (clientAccessToken == null)
            throw new RuntimeException("No client access token was specified");
        HttpURLConnection connection = null;
        StringBuilder builder = new StringBuilder();
        try {
            //Connecting
            if (url.contains("?"))
                url += "&access_token=" + clientAccessToken;
            else
                url += "?access_token=" + clientAccessToken;
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            // Any status above 299 throws a RuntimeException. The catch below handles only
            // IOException, so this escapes to the caller.
            if (connection.getResponseCode() > 299) {
                throw new RuntimeException("Client access token has been denied");

            }

            //Getting the input
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            assert connection != null;
            connection.disconnect();
        }

        return builder.toString();
    }

    public static void openLoginBrowser(String url) {
        // The local server is started before the browser is sent to the authorize page.
        HttpServer.start();
        try {
            Desktop.getDesktop().browse(new URL(url).toURI());
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks in three places in turn: the in-memory token, then the first line of the token file,
     * then a code-for-token exchange. A token read from the file is returned without being cached
     * in the field.
     */
    public static String getAccessToken() {
        if (accessToken != null)
            return accessToken;
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(accessTokenLocation));
            String line = br.readLine();
            br.close();
            return line;
        } catch (IOException ie) {
            HttpURLConnection httpURLConnection = null;
            StringBuilder result = new StringBuilder();
            // The POST is sent only when a code is present. Otherwise result stays empty and goes
            // straight to parsing.
            if (authorizationCode != null)
                try {
                    httpURLConnection = (HttpURLConnection) new URL(apiURL + "/oauth/token").openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(5000);
                    httpURLConnection.setRequestProperty("Content-Type", "application/json; utf-8");
                    httpURLConnection.setRequestProperty("Accept", "application/json");

                    httpURLConnection.setDoOutput(true);
                    // Built from the current static fields, so authorizationCode must already be
                    // set.
                    String jsonInputString = getTokenRequestBody();

                    try(OutputStream os = httpURLConnection.getOutputStream()) {
                        byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                        os.write(input, 0, input.length);
                    }
                    try(BufferedReader br2 = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8))) {
                        String responseLine;
                        while ((responseLine = br2.readLine()) != null) {
                            // Each response line is trimmed and appended, which joins the JSON
                            // into a single string.
                            result.append(responseLine.trim());
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    assert httpURLConnection != null;
                    httpURLConnection.disconnect();
                }
            JSONObject o = new JSONObject(result.toString());
            Genius2.accessToken = o.getString("access_token");
            System.out.println("Access Token received");
            try {
                // The FileWriter is opened without the append flag, so a new token overwrites the
                // old file.
                FileWriter writer = new FileWriter(accessTokenLocation);
                writer.write(accessToken);
                writer.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return accessToken;
        }
    }

    /**
     * Builds a JSON body with six fields: the code, client credentials and redirect URI, plus
     * fixed response_type and grant_type values.
     */
    public static String getTokenRequestBody() {
        JSONObject object = new JSONObject();
        object.put("code", authorizationCode);
        object.put("client_id", clientID);
        object.put("client_secret", clientSecret);
        object.put("redirect_uri", redirectURI);
        object.put("response_type", "code");
        object.put("grant_type", "authorization_code");
        return object.toString();
    }

    /**
     * Returns 32 lowercase hex characters. On failure it prints the cause and throws an unchecked
     * exception.
     */
    public static String generateMD5(String source) {
        try {
            return hashString(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        throw new RuntimeException("^^^");
    }

    private static String hashString(String originalString) throws Exception {
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");

            //you need to convert your String to byte[] for using this
            byte[] hashedBytes = digester.digest(originalString.getBytes(StandardCharsets.UTF_8));

            return convertByteArrayToHexString(hashedBytes);
        } catch (NoSuchAlgorithmException ex) {
            throw new Exception("Could not generate hash from String", ex);
        }
    }

    private static String convertByteArrayToHexString(byte[] arrayBytes) {
        StringBuilder stringBuffer = new StringBuilder();
        for (byte arrayByte : arrayBytes) {
            // Adding 0x100 forces three hex digits so substring(1) keeps the leading zero. For
            // example, 0x0A gives 266, "10a", then "0a", and -1 masks to 255, giving 511, "1ff",
            // then "ff".
            stringBuffer.append(Integer.toString((arrayByte & 0xff) + 0x100, 16)
                    .substring(1));
        }
        return stringBuffer.toString();
    }

    public static void logout() {
        // Removes every file in the save folder. A file that fails to delete is printed and
        // skipped, and the others are still deleted.
        File f[] = new File(saveHomeString).listFiles();
        assert f != null;
        for (File f1 : f) {
            try {
                Files.delete(f1.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Clearing the fields makes the next makeRequest reload from disk, find nothing, and
        // create a new state and login.
        accessToken = null;
        authorizationCode = null;
        secretState = null;
    }

    /**
     * Only stops HttpServer; the stored files and fields stay as they are.
     */
    public void doOnLoginCancel() {
        HttpServer.stop();
    }
}
