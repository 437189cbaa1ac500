/*
 * Read-only holder of a user's numeric id and login.
 */
package ru.p5277.controller.base.local;

public class User {
    private long id;
    private String login;
    
    public long getId() { return id; }
    public String getLogin() { return login; }
}
