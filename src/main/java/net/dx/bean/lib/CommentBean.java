package net.dx.bean.lib;

/**
 * Comment record. author defaults to an anonymous label, and likeCount is held as text.
 */
public class CommentBean {
    public int rating; 					// 平均分
    public int goodCount = 0; 			// 好评个数
    public int badCount = 0; 			// 差评个数
    public long createTime; 			// 评论时间
    public boolean isAnonymous; 		// 是否是匿名评价
    public String author = "匿名评价";
    public String content = ""; 		// 评论内容
    public String reply = "";			// 回复
    public String likeCount = "0";		// 赞成数
    public String tags = "";			// TAG
    
}
