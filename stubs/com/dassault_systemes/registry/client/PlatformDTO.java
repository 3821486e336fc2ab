// Working replacement for the platform's registry client: one platform and the services it holds.
package com.dassault_systemes.registry.client;

import java.util.List;

public class PlatformDTO {
    private final List<ServiceDTO> services;

    PlatformDTO(List<ServiceDTO> services) {
        this.services = services;
    }

    public List<ServiceDTO> getServices() {
        return this.services;
    }
}
