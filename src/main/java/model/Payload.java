package model;

/**
 * The data that goes with one logged event.
 */
public class Payload {
}
