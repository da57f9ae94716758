/*
 * Contract for an agent that takes string properties, then is started and stopped.
 */
package com.sytenia.cif.agent;

public interface CIFAgent {

    void setProperty(final String key, final String value);

    String getProperty(final String key);

    void start();

    void stop();
}
