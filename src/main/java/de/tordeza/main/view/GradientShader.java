package de.tordeza.main.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

/**
 * The theme's background gradient (R.attr.background_gradient_colors_locations) as a shader,
 * running top to bottom like the chart background of FragmentChart.initGradient.
 */
public class GradientShader
{
    private int[] colors;
    private float[] locations;
    private Shader shader;

    public GradientShader( Context context )
    {
        // The theme string alternates colour and stop position, for example "#000000 0 #FFFFFF 1".
        // An odd trailing token is ignored.
        String[] stops = Theme.getString( context, R.attr.background_gradient_colors_locations ).split( " " );

        // Five tokens give two stops, and the fifth is never read.
        locations = new float[stops.length / 2];
        colors = new int[stops.length / 2];

        for( int i = 0; i < stops.length / 2; i++ )
        {
            // A token that is not a number or a colour throws here, in the constructor.
            locations[i] = Float.parseFloat( stops[i * 2 + 1] );
            colors[i] = Color.parseColor( stops[i * 2] );
        }
    }

    /**
    * Rebuilds the shader for the given size; the gradient spans the full height.
    */
    public void updateHeight( int width, int height )
    {
        // LinearGradient throws when there are fewer than two colours. CLAMP repeats the end
        // colours beyond the height.
        shader = new LinearGradient( 0, 0, 0, height, colors, locations, Shader.TileMode.CLAMP );
    }

    public Shader getShader()
    {
        // Null until updateHeight has run.
        return shader;
    }
}
