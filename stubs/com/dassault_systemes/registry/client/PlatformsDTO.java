// Working replacement for the platform's registry client: the platforms that a query found.
package com.dassault_systemes.registry.client;

import java.util.List;

public class PlatformsDTO {
    private final List<PlatformDTO> platforms;

    PlatformsDTO(List<PlatformDTO> platforms) {
        this.platforms = platforms;
    }

    public List<PlatformDTO> getPlatforms() {
        return this.platforms;
    }
}
