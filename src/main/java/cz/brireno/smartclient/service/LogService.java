package cz.brireno.smartclient.service;

public interface LogService {
    /**
     * Records one entry; implementations decide how the text and the user name are stored.
     */
    void log(String text, String uzivatel);
}
