package cz.brireno.smartclient.service;

public interface LogService {
    /**
     * Records one entry; implementations decide how name and details are stored.
     */
    void log(String name, String details);
}
