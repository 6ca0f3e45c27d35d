package util;

/**
 * Base of the static collection helpers (PairMapBuilder); it holds no members of its own.
 */
public class BaseUtils {
}
