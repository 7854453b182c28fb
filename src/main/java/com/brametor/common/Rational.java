package com.brametor.common;

public class Rational
{
	
	public int Num = 0;
    public int Den = 0;

    public Rational()
    {
    }
    
	public Rational(double value)
	{
		fromDouble(value);
	}
	
	public Rational(int num)
	{
		Num = num;
		Den = 1;
	}
	
	/**
	 * Reduces by the gcd only when both parts are positive: 4/6 becomes 2/3, but -4/6 and 0/5 are
	 * stored as given.
	 */
	public Rational(int num, int den)
    {
		int g = 1;
		if ((num > 0) && (den > 0))
		{
			g = gcd(num, den);
		}
        Num = num/g;
        Den = den/g;
    }

    public boolean equals(Rational rat)
    {
        return Num == rat.Num && Den == rat.Den;
    }
    
    public boolean equals(Rational rat, double tolerance)
    {
        return Math.abs(this.ToDouble() - rat.ToDouble()) <= tolerance;
    }
    
    /**
     * Products are computed in int before reducing, so large parts wrap on overflow.
     */
    public Rational times(Rational rat)
    {
        return new Rational(Num * rat.Num, Den * rat.Den);
    }
    
    public Rational divides(Rational rat)
    {
        return new Rational(Num * rat.Den, Den * rat.Num);
    }

    @Override
    public Rational clone()
    {
        return new Rational(Num, Den);
    }

    public boolean IsNull()
    {
        if (Num == 0 || Den == 0) return true;
        return false;
    }

    public double ToDouble()
    {
        if (Den == 0) return 0;
        return (double)Num / (double)Den;
    }
    
    private int gcd(int p, int q)
    {
        if (q == 0) return p;
        return gcd(q, p % q);
    }
    
    /**
     * Values below 1e-8, negatives included, give 0/0. A value within 0.01 of an integer gives
     * that integer over 1. If the value times 1001 lands within 0.1 of an integer, the result is
     * that integer over 1001. Otherwise the power-of-ten search runs.
     */
    private void fromDouble(double value)
    {
        double tolerance = 0.01;
        int precision = 0;
        
        if (value < 0.00000001)
        {
            Num = 0;
            Den = 0;
            return;
        }
        if (Math.abs(value - (int)Math.round(value)) < tolerance)
        {
            Num = (int)Math.round(value);
            Den = 1;
            return;
        }
        if (Math.abs(value * 1001 - (int)Math.round(value * 1001)) < 0.1)
        {
            Num = (int)Math.round(value * 1001);
            Den = 1001;
            return;
        }

        tolerance = 0.0000001;
        int muldiv = 1;
        double scaled;
        // search the smallest power of ten that turns the value into a near-integer
        while (true)
        {
            scaled = value * muldiv;
            // Scaling the tolerance by muldiv keeps it at an absolute 1e-7 on the unscaled value.
            // precision counts only misses, so muldiv stops at 10^7. Example: 2.5 misses at 1 and
            // hits at 10 as 25, and a gcd of 5 reduces it to 5/2.
            if (!(Math.abs(scaled - (int)Math.round(scaled)) >= (tolerance * muldiv)) || ++precision > 7)
            {
                break;
            }
            muldiv *= 10;
        }
        int gd = gcd((int)Math.round(scaled), muldiv);
        Num = (int)Math.round(scaled)/gd;
        Den = muldiv/gd;
    }

}
