/*
 * Serializable payload that carries a single jumpLogin flag, which stays false unless it is set
 * through the constructor or the setter.
 */
package com.hc.intelli_easy.event;

import java.io.Serializable;

public class RefreshHome implements Serializable {

    private boolean jumpLogin;

    public boolean isJumpLogin() {
        return jumpLogin;
    }

    public void setJumpLogin(boolean jumpLogin) {
        this.jumpLogin = jumpLogin;
    }

    public RefreshHome() {
    }

    public RefreshHome(boolean jumpLogin) {
        this.jumpLogin = jumpLogin;
    }
}
