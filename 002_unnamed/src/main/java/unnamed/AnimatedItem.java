package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Tuple2i;

public abstract class AnimatedItem implements Comparable<AnimatedItem> {
    protected final Uniform opacity; // Valor da opacidade do item [0..1]
    protected final ShaderAppearance appearance; // Aparência shader associada ao item
    protected final StationScene scene; // Cena onde o item é registrado para animação

    protected ShaderRegistry texture; // Referência ao registro do shader
    public final TransformGroup transform; // Grupo de transformação para posicionamento no espaço 3D

    protected boolean ready; // Flag indicando se o item está pronto
    protected boolean animating = false; // Indica se a animação de fade está em curso
    protected long startTime = -1L; // Marca o tempo de início da animação (milissegundos)
    protected boolean running = false; // Flag indicando se o item está ativo

    protected static final float DURATION_MS = 800.0F; // Duração do fade em milissegundos

    @NotNull
    protected AnimationType state; // Estado atual do item
    protected double sortKey; // Chave de ordenação para compareTo()

    public abstract void applyState(@NotNull AnimationType state);

    public abstract void refresh();

    public abstract void update(float first, float second, float third, float fourth, float fifth);

    // ------------------------------------------------------------------------
    // AnimatedItem é um item animado registrado na cena.
    // O construtor inicializa registro do shader, aparência e transformação
    // ------------------------------------------------------------------------
    protected AnimatedItem(String shaderName, StationScene scene) {
        this.state = AnimationType.HIDDEN; // Inicialmente o item é invisível
        this.scene = scene;
        this.texture = ShaderRegistry.getOrCreate(shaderName);
        this.appearance = this.texture.createAppearance(scene.context);

        this.transform = new TransformGroup();
        this.opacity = this.texture.createUniform(this.appearance, strings[1], Float.class);
        this.opacity.set(Float.valueOf(0.0F));
    }

    public void setParameters(Float first, Float second, Float third, Float fourth, Tuple2i tuple, Float sixth, Float seventh) {}

    // ------------------------------------------------------------------------
    // Comparação para ordenação, utilizando sortKey
    // ------------------------------------------------------------------------
    @Override
    public final int compareTo(AnimatedItem other) {
        return Double.compare(this.sortKey, other.sortKey);
    }

    // Igualdade por identidade
    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    // ------------------------------------------------------------------------
    // Define a chave de ordenação
    // ------------------------------------------------------------------------
    public final void setSortKey(double sortKey) {
        this.sortKey = sortKey;
    }

    // ------------------------------------------------------------------------
    // Inicia o fade-in do item (fade de entrada).
    // Configura a opacidade e marca o tempo de início para o ticker controlar a animação
    // ------------------------------------------------------------------------
    protected void startFade() {
        String[] flags = PanoramaSettings.getFlags();
        if(StationScene.fadeEnabled) {
            this.startTime = System.currentTimeMillis(); // Marca tempo inicial da animação
            this.animating = true; // Habilita o ticker para controlar a animação
            this.opacity.set(Float.valueOf(0.0F)); // Opacidade inicial = 0
            this.scene.register(this); // Registra item na cena para animação
            if(flags == null) return;
        }

        this.startTime = 0L; // Sem animação, imediato
        this.opacity.set(Float.valueOf(1.0F)); // Opacidade final = 1
    }

    // ------------------------------------------------------------------------
    // Tick de animação executado pelo ticker na cena.
    // Atualiza a opacidade progressivamente conforme o tempo decorrido
    // ------------------------------------------------------------------------
    boolean tick(long now) {
        if(this.animating && this.running) {
            float progress = (float)(now - this.startTime) / DURATION_MS; // Progresso da animação
            float clamped = CollectionUtil.clamp(progress, 0.0F, 1.0F);
            this.opacity.set(Float.valueOf(clamped)); // Atualiza opacidade progressivamente

            if(progress >= 1.0F) {
                this.animating = false; // Termina a animação ao atingir 100%
                return true;
            }
        } else return true;

        return false;
    }

    // ------------------------------------------------------------------------
    // Configura parâmetros de textura, caso não esteja viva.
    // Define filtros e boundary modes
    // ------------------------------------------------------------------------
    protected void configureTexture(@Nullable Texture texture) {
        if(texture == null) {
            Log.Logger2.debug(strings[0]); // Log se a textura for nula
            return;
        }

        if(!texture.isLive()) {
            texture.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
            texture.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
            texture.setMagFilter(Texture.LINEAR_SHARPEN_RGB);
            texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);
        }
    }

    private static final String[] strings;

    // ------------------------------------------------------------------------
    // Decodifica as strings cifradas (XOR com máscara rotativa)
    // ------------------------------------------------------------------------
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u001d';
        int offset = -1;

        while(true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch(pos % 7) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 54;
                        break;
                    case 2:
                        mask = 117;
                        break;
                    case 3:
                        mask = 86;
                        break;
                    case 4:
                        mask = 50;
                        break;
                    case 5:
                        mask = 18;
                        break;
                    default:
                        mask = 81;
                        break;
                }
                chars[pos] = (char)(chars[pos] ^ (29 ^ mask));
                pos++;
            } while(pos < chars.length);

            decoded[count++] = new String(chars).intern();
            if((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }

        strings = decoded;
    }
}
