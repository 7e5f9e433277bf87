package pl.renvivo.android;

public final class R {
}
