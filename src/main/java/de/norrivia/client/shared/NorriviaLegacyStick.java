package de.norrivia.client.shared;

/**
 * Implementierung für eine Legacy-Karte.
 */
public class NorriviaLegacyStick
    extends NorriviaStick
{

    /**
     * Instantiiere ein NorriviaStick-Objekt für Legacy-Karten.
     * 
     * @param create Soll die PSE angelegt werden, wenn sie noch nicht existiert?
     */
    protected NorriviaLegacyStick(boolean create)
    {
        super(create);

        // Runs after the superclass constructor, so it overrides whatever value that constructor
        // gave bFoundRsaRaw.
        bFoundRsaRaw = false;
    }

}
