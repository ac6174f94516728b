/**
 * Where a SpriteSequence comes from; the game builds its sequences with none.
 */
public class ResourceSource {
}
