package ru.p5277.controller.base.local;

/**
 * Group of project users; the project only keeps a list of them.
 */
public class UserGroup
{
}
