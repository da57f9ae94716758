/*
 * Ties CIFRestClient's url, user and password to the manager.url, manager.user and
 * manager.password settings, so Guice can build it through CIFInjector.
 */
package com.sytenia.cif.rest;

import com.google.inject.Inject;
import com.google.inject.name.Named;

public class ManagerRestClient extends CIFRestClient {

    @Inject
    public ManagerRestClient(@Named("manager.url") final String url, @Named("manager.user") final String user,
                             @Named("manager.password") final String password) {
        super(url, user, password);
    }
}
