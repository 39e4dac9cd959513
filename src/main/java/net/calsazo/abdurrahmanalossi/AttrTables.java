package net.calsazo.abdurrahmanalossi;

/**
 * Attribute tables read with obtainStyledAttributes by the app's custom views.
 */
public final class AttrTables
{
    private AttrTables()
    {
    }

    public static final class Styleable
    {
        /** Index 0: the scrim drawable (insetForeground) of the ScrimInsets layouts. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable()
        {
        }
    }
}
