/*
 * Maps a button index and the current orientation to drawable resource ids for pen size, pen color
 * and highlight buttons. Each array stores pairs: index id*2 holds the off image and id*2+1 the on
 * image, so id 2 reads slots 4 and 5. isLand chooses the _l or _p array; the arrays start empty,
 * so any lookup throws until they are replaced.
 */
package com.zalleria.powwow.android;

public class ResID {
    public  boolean     isLand  = false;
    
    public ResID ( boolean isLand ){
        this.isLand = isLand;
    }
    
    public int []   pensizeres_l = new int[0];
    public int []   pensizeres_p = new int[0];
    
    public int []   pencolorres_l = new int[0];
    public int []   pencolorres_p = new int[0];

    public int []   highres_l = new int[0];
    public int []   highres_p = new int[0];
    
    public int PSBtnRes( int id ){
        if( isLand )    return pensizeres_l[ id * 2 ];
        else            return pensizeres_p[ id * 2 ];
    }
    
    public int PSBtnResOn( int id ){
        if( isLand )    return pensizeres_l[ id * 2 + 1 ];
        else            return pensizeres_p[ id * 2 + 1 ];
    }
    
    public int PCBtnRes( int id ){
        if( isLand )    return pencolorres_l[ id * 2 ];
        else            return pencolorres_p[ id * 2 ];
    }
    
    public int PCBtnResOn( int id ){
        if( isLand )    return pencolorres_l[ id * 2 + 1 ];
        else            return pencolorres_p[ id * 2 + 1 ];
    }
    
    public int HLBtnRes( int id ){
        if( isLand )    return highres_l[ id * 2 ];
        else            return highres_p[ id * 2 ];
    }
    
    public int HLBtnResOn( int id ){
        if( isLand )    return highres_l[ id * 2 + 1 ];
        else            return highres_p[ id * 2 + 1 ];
    }
    
}
