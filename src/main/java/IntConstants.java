/**
 * Shared int constants set when the interface is first initialized: the first seven pass small
 * counts through Assets.scale, and the rest each take a value from Assets.nextId.
 */
public interface IntConstants {
    int MENU_LABEL_FRAMES = Assets.scale(14);
    int LANGUAGE_LABELS = Assets.scale(6);
    int LANGUAGE_LABEL_FRAMES = Assets.scale(12);
    int ONLINE_LABEL_FRAMES = Assets.scale(6);
    int MENU_LABELS = Assets.scale(7);
    int ONLINE_LABELS = Assets.scale(3);
    int PLAYERS_LABEL = Assets.scale(4);

    /**
     * Field initializers run in textual order, so inserting or reordering lines here can change
     * which Assets.nextId result each name receives.
     */
    int CONFIRM_TITLE = Assets.nextId();
    int LEFT_KEY_FRAMES = Assets.nextId();
    int LOADING_LABEL = Assets.nextId();
    int METER_BACKGROUND = Assets.nextId();
    int METER_BAR = Assets.nextId();
    int NAME_TITLE = Assets.nextId();
    int PANEL_BACKGROUND = Assets.nextId();
    int RIGHT_KEY_FRAMES = Assets.nextId();
    int SCALED_CARDS = Assets.nextId();
    int SCALED_SYMBOLS = Assets.nextId();
    // Qualified self-reference: reads the field's default value while it is being initialized, so this is 0.
    int selfReferencedId = IntConstants.selfReferencedId;
}
