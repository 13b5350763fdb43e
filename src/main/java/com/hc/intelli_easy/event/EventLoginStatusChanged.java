/*
 * Serializable payload that carries one status string, which is set to "changed" when the
 * no-argument constructor is used.
 */
package com.hc.intelli_easy.event;

import java.io.Serializable;

public class EventLoginStatusChanged implements Serializable {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public EventLoginStatusChanged() {
        status = "changed";
    }

    public EventLoginStatusChanged(String status) {
        this.status = status;
    }
}
