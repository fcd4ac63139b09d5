package com.quatera.kenshilib.model;

/**
 * One capture rule of a package. The tracker only stores rules as an array inside RuleEntity
 * (Gson turns them into JSON and back), and reads none of their fields.
 */
public class Rules {
}
