package pl.renvivo.extended_library;

public final class R {
}
