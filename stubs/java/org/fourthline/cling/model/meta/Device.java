// Stand-in for Cling (org.fourthline.cling, not served by any registry): a UPnP device as read
// from its description.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public abstract class Device<DI extends DeviceIdentity, D extends Device, S> {

    private final DI identity;
    private final DeviceType type;
    private final String manufacturer;
    private final String modelName;
    private final String modelNumber;

    protected Device(DI identity, DeviceType type, String manufacturer, String modelName, String modelNumber) {
        this.identity = identity;
        this.type = type;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
        this.modelNumber = modelNumber;
    }

    public DI getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    /** Manufacturer, model name and model number, those present, joined by spaces. */
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{manufacturer, modelName, modelNumber}) {
            if (part != null && !part.trim().isEmpty()) {
                sb.append(sb.length() > 0 ? " " : "").append(part.trim());
            }
        }
        return sb.toString();
    }
}
