package unnamed;

public final class BasicPreset implements Preset {
    private String name;
    private int samples;
    private int quality;
    private boolean smoothing;

    // ------------------------------------------------------
    // Construtor padrão
    // - Cria preset padrão (samples=4, quality=0, smoothing=true)
    // ------------------------------------------------------
    public BasicPreset() {
        this(4, 0, true);
    }

    // ------------------------------------------------------
    // Construtor com parâmetros
    // - Define nome padrão e parâmetros fornecidos
    // ------------------------------------------------------
    public BasicPreset(int samples, int quality, boolean smoothing) {
        this.setName(defaultName);
        this.setSamples(samples);
        this.setQuality(quality);
        this.setSmoothing(smoothing);
    }

    // ------------------------------------------------------
    // Construtor a partir de outro Preset
    // - Cria uma cópia dos parâmetros de outro preset
    // ------------------------------------------------------
    public BasicPreset(Preset other) {
        this.setName(other.getName());
        this.setSamples(other.getSamples());
        this.setQuality(other.getQuality());
        this.setSmoothing(other.isSmoothing());
    }

    // ------------------------------------------------------
    // Getters / Setters para propriedades do preset
    // ------------------------------------------------------
    @Override
    public String getName() { return name; }
    @Override
    public void setName(String name) { this.name = name; }

    @Override
    public int getSamples() { return samples; }
    @Override
    public void setSamples(int samples) { this.samples = samples; }

    @Override
    public int getQuality() { return quality; }
    @Override
    public void setQuality(int quality) { this.quality = quality; }

    @Override
    public boolean isSmoothing() { return smoothing; }
    @Override
    public void setSmoothing(boolean smoothing) { this.smoothing = smoothing; }

    // ------------------------------------------------------
    // Representação textual do preset (localizada)
    // - Retorna string do nome do preset usando LocalizedMessage
    // ------------------------------------------------------
    @Override
    public String toString() {
        Object[] noArgs = new Object[0];
        return LocalizedMessage.format(name, noArgs);
    }

    // ------------------------------------------------------
    // Verifica se o preset coincide com algum preset padrão
    // - Itera sobre PrimaryLevel
    // - Compara samples, quality e smoothing
    // - Retorna preset correspondente se houver match
    // - Retorna 'this' se não houver match exato
    // ------------------------------------------------------
    @Override
    public Preset findPreset() {
        int mode = SettingsDialog3.getMode();
        PrimaryLevel[] levels;
        int count = (levels = PrimaryLevel.values()).length;

        // Com modo diferente de zero, o primeiro nível é comparado antes da verificação de limite
        for(int index = 0; mode != 0 || index < count; ++index) {
            mode = 0;
            PrimaryLevel level = levels[index];
            boolean sameSamples = level.getSamples() == this.getSamples();
            boolean sameQuality = level.getQuality() == this.getQuality();
            boolean sameSmoothing = level.isSmoothing() == this.isSmoothing();
            if(sameSamples && sameQuality && sameSmoothing) {
                return level;
            }
        }

        return this;
    }

    // ------------------------------------------------------
    // Nome padrão do preset (String cifrada no inicializador estático)
    // ------------------------------------------------------
    private static final String defaultName;

    // ------------------------------------------------------
    // Inicializador estático
    // - Decodifica string do nome padrão
    // - Usa operações XOR + máscara rotativa para ofuscar a string
    // ------------------------------------------------------
    static {
        char[] chars = "".toCharArray();
        int pos = 0;

        do {
            int mask;
            switch(pos % 7) {
                case 0:
                    mask = 86;
                    break;
                case 1:
                    mask = 45;
                    break;
                case 2:
                    mask = 95;
                    break;
                case 3:
                    mask = 86;
                    break;
                case 4:
                    mask = 65;
                    break;
                case 5:
                    mask = 38;
                    break;
                default:
                    mask = 60;
            }

            chars[pos] = (char)(chars[pos] ^ (85 ^ mask));
            pos++;
        } while(pos < chars.length);

        defaultName = (new String(chars)).intern();
    }
}
