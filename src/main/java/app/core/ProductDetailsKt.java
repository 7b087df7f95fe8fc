package app.core;

import com.android.billingclient.api.m_2;

import java.util.List;

public abstract class ProductDetailsKt {
    /**
     * Reads only the first entry of d() and the first phase of its list. Any null along the way
     * gives null, but an empty list throws from get(0).
     */
    public static final String getOfferToken(m_2 details) {
        List<m_2.c_2> phaseList;
        m_2.c_2 phase;
        List<m_2.e_2> offers = details.d();
        if (offers != null) {
            m_2.e_2 offer = offers.get(0);
            if (offer == null) {
                return null;
            }
            m_2.d_2 phases = offer.b();
            if (phases != null && (phaseList = phases.a()) != null && (phase = phaseList.get(0)) != null) {
                return phase.b();
            }
        }
        return null;
    }

    /**
     * Same path as getOfferToken, returning a() of that first phase instead of b().
     */
    public static final String getBasePlanId(m_2 details) {
        List<m_2.c_2> phaseList;
        m_2.c_2 phase;
        List<m_2.e_2> offers = details.d();
        if (offers != null) {
            m_2.e_2 offer = offers.get(0);
            if (offer == null) {
                return null;
            }
            m_2.d_2 phases = offer.b();
            if (phases != null && (phaseList = phases.a()) != null && (phase = phaseList.get(0)) != null) {
                return phase.a();
            }
        }
        return null;
    }
}
