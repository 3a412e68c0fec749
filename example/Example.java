import java.io.File;

import de.alrovex.genius.Genius2;

/** A caller of the library. Start the stand-in Genius API first (README), then run this with -Dgenius.api=http://localhost:8090. */
public class Example {
    public static void main(String[] args) throws InterruptedException {
        // If genius.api is not set, api is the text "null" and the request URLs below start with
        // it.
        String api = System.getProperty("genius.api");
        // Set Genius2.genius before any request, because makeRequest throws a RuntimeException
        // while it is null.
        Genius2.genius = new Genius2("example-client", "example-secret", "example-token",
                "http://localhost:8080/callback", "target/genius-example", "example", new File("example/loginSuccess.html"));
        System.out.println(Genius2.makeClientRequest(api + "/search?q=queen"));
        // This call needs the user login, and with no accepted saved token it starts the browser
        // login first.
        System.out.println(Genius2.makeRequest(api + "/account"));
        System.out.println("Logged in: " + Genius2.isLoggedIn());
    }
}
