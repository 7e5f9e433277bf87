package pl.renvivo.extended_library.map;

/**
 * Empty class with no fields or methods.
 */
public class RouteOverlay{
}
