public interface IntConstants {
    /**
     * Each value is computed once, when the interface is first initialized.
     */
    int scaledSize14 = Assets.scale(14);
    int scaledSize6 = Assets.scale(6);
    int scaledSize12 = Assets.scale(12);
    int scaledSize6Alt = Assets.scale(6);
    int scaledSize7 = Assets.scale(7);
    int scaledSize3 = Assets.scale(3);
    int scaledSize4 = Assets.scale(4);

    /**
     * Interface fields initialize in declaration order, so each nextId call runs in this sequence;
     * reordering or inserting lines shifts every later id.
     */
    int firstId = Assets.nextId();
    int secondId = Assets.nextId();
    int thirdId = Assets.nextId();
    int fourthId = Assets.nextId();
    int fifthId = Assets.nextId();
    int sixthId = Assets.nextId();
    int seventhId = Assets.nextId();
    int eighthId = Assets.nextId();
    int ninthId = Assets.nextId();
    int tenthId = Assets.nextId();
    // Qualified self-reference: reads the field's default value while it is being initialized, so this is 0.
    int selfReferencedId = IntConstants.selfReferencedId;
}
