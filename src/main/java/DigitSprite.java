import java.io.InputStream;

/**
 * Draws a number right-aligned, using image frames 1 to 10 for digits 0 to 9. Frame 0 is never
 * drawn.
 */
public class DigitSprite
extends Sprite
{
    // Largest value that fits in the digit positions
    private int maxValue;
    private int digitSpacing;
    private int[] digits;
    private int digitCount;
    private int value;
    static boolean initialized=false;
	
    
    public DigitSprite(InputStream in, int len, int digits, int value, int spacing, int x, int y, int frameSize)
    {
    	super(in, len, frameSize, true);
    	// One pixel is added to the given spacing between digit positions.
    	init(digits, value, spacing+1, x, y);
    }

    /**
     * @param digits The number of digits
     * @param value The value to display
     */
    private void init(int digits, int value, int spacing, int x, int y)
    {
        int i;
        digitCount = digits;
        this.digits = new int[digitCount];
        digitSpacing=spacing;
        this.value = value;
        updateDigits();
        // For example 4 positions give 999, because position 0 never holds a digit.
        maxValue=1;
        for (i=1;i<digitCount;i++)
        {
        	maxValue*=10;
        }
        maxValue--;
        super.setPosition(x, y);
    }

    /** Sets the value for the digit  
     * @param value New value
     */
    public void setValue(int value) {
        if (this.value != value) {
            this.value = value;
            updateDigits();
        }
    }
    
    /**
     * Fill the digit array with the character codes corresponding to 
     * the current value
     */
    private void updateDigits() {
    	int v=value;
    	digits[0]=0;
    	// Digits fill positions 1 to j, most significant first, so 305 gives frames 4, 1, 6. The
    	// value must have fewer digits than digitCount.
    	int j=countDigits(v);
    	for (int i=j;i>=1;i--) {
    		digits[i]=1+(v % 10);
    		v/=10;
    	}
    	for (int i=j+1;i<digitCount;i++) {
    		digits[i]=0;
    	}
    }
    
    private int countDigits(int value) {
    	int j=0;
    	int k=value;
    	if (k<0) {
    		j++;
    		k=-k;
    	}
    	do {
    		k/=10;
    		j++;
    	} while (k!=0);
    	return j;
    }
    
    /**
     * Draws the digits.
     */
    public void draw()
    {
    	int origx = x;
    	
    	int k = countDigits(value);
    	int ofs = digits[0]==0 ? 1 : 0; // skip position 0 when it holds frame 0
    	
    	// The last digit lands at the original x, so 3 digits with spacing 9 start 18 pixels to
    	// the left.
    	x=origx-(k-1)*digitSpacing;

    	do {
    		super.setFrame(digits[ofs]);
    		super.draw();
    		x+=digitSpacing;
    		ofs++;
    	} while (--k!=0);
    	// x is restored so that repeated draws do not drift.
    	x=origx;
    }
}
