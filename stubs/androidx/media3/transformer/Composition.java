// Stand-in for media3-transformer (not served by any registry): the item an export was started with.
package androidx.media3.transformer;

public final class Composition {
    public final EditedMediaItem editedMediaItem;

    Composition(EditedMediaItem editedMediaItem) {
        this.editedMediaItem = editedMediaItem;
    }
}
