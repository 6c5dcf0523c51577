package club.galvilix.adenova.voice;

public final class R {
	private R() { }
}
