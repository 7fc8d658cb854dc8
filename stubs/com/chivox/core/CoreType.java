// Stand-in for Chivox's com.chivox.core.CoreType (the kinds of evaluation core the app names).
package com.chivox.core;

public enum CoreType
{
	en_word_score, en_pred_score, cn_sent_score
}
