// Working replacement for the platform's registry client: one service of a platform.
package com.dassault_systemes.registry.client;

public class ServiceDTO {
    private final String url;

    ServiceDTO(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }
}
