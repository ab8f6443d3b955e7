/*
 * Binds one product row of the purchase screen. The constructor finds the subtitle, price, cart
 * icon and purchase button views inside the given layout. init then picks the add-on product id
 * and subtitle text from the layout's own view id and attaches the click listener to the purchase
 * button, so getProductId returns null until init has run.
 */
package com.zenvitec.mazec.purchase;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.mazec.RHelper;

public class ProductTitleView{
	
	TextView m_price = null;
	TextView m_subtitle = null;
	TextView m_button_purchase = null;
	ImageView m_cart = null;
	LinearLayout	m_layout = null;
	/**
	 * Set only by init when the layout id matches a known row; stays null for any other layout.
	 */
	String m_productId = null;
    View.OnClickListener m_listener = null;
    public ProductTitleView(LinearLayout layout){
    	// Views are looked up by name through RHelper; a view missing from the layout leaves its
    	// field null, and the matching getter then returns null.
    	m_subtitle = (TextView)layout.findViewById(RHelper.getResource("id.subtitle_comment"));
    	m_price    = (TextView)layout.findViewById(RHelper.getResource("id.text_price")) ;
        m_cart = (ImageView)layout.findViewById(RHelper.getResource("id.icon_pink_cart"));
    	m_button_purchase = (TextView) layout.findViewById(RHelper.getResource("id.button_purchase"));
	    m_layout = layout; 	    
    }
    
    public TextView getButtonPurchase(){ return m_button_purchase;}
    public TextView getSubTitleView(){ return m_subtitle;}
    public TextView getPriceView(){ return m_price;}
    public ImageView getCartIcon(){return m_cart;}
    public String getProductId(){ return m_productId;}
    
    public void init( View.OnClickListener listener) {
        
        // The layout's id is compared with each language row id in turn; the first match sets both
        // the product id and the subtitle, e.g. a layout with id layout_mazec_fr gets
        // PRODUCTID_MAZEC_ADDON_FR and the French subtitle. If nothing matches, both stay
        // unchanged.
        if(m_layout.getId() == RHelper.getResource("id.layout_mazec_ja")){
                m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA;
                m_subtitle.setText(RHelper.getResource("string.purchase_japanese"));
        } else if(m_layout.getId() == RHelper.getResource("id.layout_mazec_en")){
        m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN;
        
            m_subtitle.setText(RHelper.getResource("string.purchase_english"));
    } else if(m_layout.getId() == RHelper.getResource("id.layout_mazec_fr")){
        m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR;
        
            m_subtitle.setText(RHelper.getResource("string.purchase_french"));
    } else if(m_layout.getId() == RHelper.getResource("id.layout_mazec_de")){
        m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE;
        
            m_subtitle.setText(RHelper.getResource("string.purchase_german"));
    } else if(m_layout.getId() == RHelper.getResource("id.layout_mazec_es")){
        m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ES;
        
            m_subtitle.setText(RHelper.getResource("string.purchase_spanish"));
    } else if(m_layout.getId() == RHelper.getResource("id.layout_mazec_it")){
        m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_IT;
        
            m_subtitle.setText(RHelper.getResource("string.purchase_italian"));
    } else if(m_layout.getId() == RHelper.getResource("id.layout_mazec_zh")){
        m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH;
        
            m_subtitle.setText(RHelper.getResource("string.purchase_chinese"));
    } else if(m_layout.getId() == RHelper.getResource("id.layout_mazec_ko")){
        m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_KO;
        
            m_subtitle.setText(RHelper.getResource("string.purchase_korean"));
    } else if(m_layout.getId() == RHelper.getResource("id.layout_mazec_ru")){
        m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_RU;
        
            m_subtitle.setText(RHelper.getResource("string.purchase_russian"));
    } else if(m_layout.getId() == RHelper.getResource("id.layout_mazec_pt")){
        m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PT;
        
            m_subtitle.setText(RHelper.getResource("string.purchase_portuguese"));
    } else if(m_layout.getId() == RHelper.getResource("id.layout_mazec_nl")){
        m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_NL;
        
            m_subtitle.setText(RHelper.getResource("string.purchase_dutch"));
    } else if(m_layout.getId() == RHelper.getResource("id.layout_mazec_pl")){
        m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PL;
        
            m_subtitle.setText(RHelper.getResource("string.purchase_polish"));
    } else if(m_layout.getId() == RHelper.getResource("id.layout_mazec_all")){
        m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL;
        
            m_subtitle.setText(RHelper.getResource("string.purchase_all"));
    }
        
        // A null listener or a missing button leaves the button without a handler; calling init
        // again sets the listener again and reapplies the same product id.
        if(m_button_purchase!=null && listener != null) {
            m_button_purchase.setOnClickListener(listener);
        }
    }
    public LinearLayout getLayout() {return m_layout;}
    
}
