package com.torvivo.app

/**
 * Eight categories with eight entries each, 64 in all, listed in blocks by category name; a new
 * entry should reuse one of these exact category strings. Arguments are positional up to the unit
 * string, so each entry keeps the order: title, description, category, an integer, icon key, a
 * count, then the unit. In every entry whose unit is 分钟, the first integer equals the count (25
 * and 25 for 完成一个专注时段), so change both together. cycle is only ever set to "weekly", and entries
 * without it take whatever default Seed declares. period appears on just three entries,
 * "morning" twice and "evening" once, and no entry sets both period and cycle.
 */
val ExtraSeeds = listOf(
Seed("发布一篇小红书", "把一个真实经验讲清楚，配上自己的图片。", "内容运营", 40, "pen", 1, "篇", cycle = "weekly"),
Seed("发布两篇抖音", "围绕同一主题，记录两个不同的小切口。", "内容运营", 45, "camera", 2, "篇"),
Seed("整理内容选题", "从评论和日常提问中，收集值得回答的问题。", "内容运营", 15, "pen", 5, "个", cycle = "weekly"),
Seed("写一份视频脚本", "先写开头、重点和结尾，再考虑镜头。", "内容运营", 25, "pen", 1, "份", cycle = "weekly"),
Seed("复盘一周内容", "看完播与互动，也记下自己的创作感受。", "内容运营", 20, "book", 1, "次", cycle = "weekly"),
Seed("回复读者留言", "认真回应具体问题，把交流留给真正需要的人。", "内容运营", 10, "heart", 5, "条"),
Seed("整理拍摄素材", "按主题归档照片和片段，让下次剪辑更顺手。", "内容运营", 15, "camera", 10, "条", cycle = "weekly"),
Seed("优化一张封面", "让标题可读，让图片表达内容本身。", "内容运营", 15, "camera", 1, "张", cycle = "weekly"),

Seed("写今日优先事项", "只选最值得完成的三件事。", "工作节奏", 3, "pen", 3, "项", period = "morning"),
Seed("清理收件箱", "处理可以马上答复的邮件，把待办单独记下。", "工作节奏", 10, "code", 1, "次"),
Seed("做一次周计划", "给重要的事留时间，也留下缓冲。", "工作节奏", 20, "pen", 1, "次", cycle = "weekly"),
Seed("整理会议结论", "记下决定、负责人和下一步。", "工作节奏", 10, "pen", 1, "份", cycle = "weekly"),
Seed("完成一个专注时段", "只打开当前需要的内容，安静推进。", "工作节奏", 25, "clock", 25, "分钟"),
Seed("备份重要文件", "确认备份可以打开，而不仅是复制完成。", "工作节奏", 10, "code", 1, "次", cycle = "weekly"),
Seed("梳理一个流程", "从经常卡住的小步骤开始，写清楚怎么做。", "工作节奏", 20, "code", 1, "个", cycle = "weekly"),
Seed("准时结束工作", "留下明天的第一步，然后安心收工。", "工作节奏", 5, "moon", 1, "次", period = "evening"),

Seed("听一段外语", "挑熟悉的话题，听懂一小段就很好。", "学习积累", 10, "music", 10, "分钟"),
Seed("背诵五个词", "把新词放进自己的句子里。", "学习积累", 10, "book", 5, "个"),
Seed("练习口语", "用自己的话，描述今天发生的一件事。", "学习积累", 5, "music", 5, "分钟"),
Seed("读一篇长文", "找一个安静时段，读完后写下一句收获。", "学习积累", 20, "book", 1, "篇", cycle = "weekly"),
Seed("看一节课程", "边看边记一个能用起来的方法。", "学习积累", 30, "book", 2, "节", cycle = "weekly"),
Seed("整理错题", "重新说明为什么会错，比只记答案更有用。", "学习积累", 15, "pen", 3, "题"),
Seed("练一小段代码", "做一个能够运行的小例子。", "学习积累", 25, "code", 1, "次"),
Seed("复述一本书", "用三句话，留下这周最有感触的内容。", "学习积累", 10, "book", 1, "次", cycle = "weekly"),

Seed("出门快走", "按身体舒服的节奏，走一段熟悉的路。", "身体活力", 20, "move", 20, "分钟"),
Seed("做轻柔拉伸", "不追求幅度，给身体一点舒展空间。", "身体活力", 10, "move", 10, "分钟"),
Seed("骑车看风景", "选安全路线，感受路上的光和风。", "身体活力", 30, "move", 1, "次", cycle = "weekly"),
Seed("安排一次游泳", "量力而行，让运动成为期待。", "身体活力", 40, "water", 1, "次", cycle = "weekly"),
Seed("练习基础力量", "用适合自己的强度，认真完成动作。", "身体活力", 20, "move", 3, "次", cycle = "weekly"),
Seed("站起来活动", "久坐间隙，走动一下再回来。", "身体活力", 2, "move", 4, "次"),
Seed("去一次公园", "不赶路线，找一处让你舒服的地方。", "身体活力", 30, "leaf", 1, "次", cycle = "weekly"),
Seed("准备一份早餐", "留一点时间，慢慢开始新的一天。", "身体活力", 15, "coffee", 1, "份", period = "morning"),

Seed("整理一个抽屉", "只整理这一格，把常用物品留在手边。", "家务小事", 15, "leaf", 1, "个", cycle = "weekly"),
Seed("换洗床品", "给下一次入睡换上清爽的触感。", "家务小事", 20, "moon", 1, "次", cycle = "weekly"),
Seed("清理冰箱", "看看剩余食材，想好先吃什么。", "家务小事", 15, "coffee", 1, "次", cycle = "weekly"),
Seed("列一张采购清单", "先看已有的物品，再补真正需要的。", "家务小事", 5, "pen", 1, "份", cycle = "weekly"),
Seed("擦亮一扇窗", "从一块玻璃开始，让光更清楚地进来。", "家务小事", 15, "sun", 1, "扇", cycle = "weekly"),
Seed("收好洗净的衣服", "把干净衣物放回它们的位置。", "家务小事", 10, "leaf", 1, "次"),
Seed("给房间通风", "在天气和空气适宜时，让房间透透气。", "家务小事", 5, "sun", 1, "次"),
Seed("修补一件小物", "照料还可以使用的东西，延长它的陪伴。", "家务小事", 20, "spark", 1, "件", cycle = "weekly"),

Seed("画一张速写", "记录眼前的形状，允许线条不完美。", "创作表达", 15, "pen", 1, "张"),
Seed("写一首小诗", "用几行字，记住一种细微的感受。", "创作表达", 15, "pen", 1, "首", cycle = "weekly"),
Seed("练一页字", "慢一点，看见笔画之间的空间。", "创作表达", 10, "pen", 1, "页"),
Seed("拍一组主题照片", "同一种颜色、光线或形状，都可以成为主题。", "创作表达", 30, "camera", 1, "组", cycle = "weekly"),
Seed("练习一首曲子", "把难的小节拆开，慢慢连接起来。", "创作表达", 20, "music", 20, "分钟"),
Seed("做一件手作", "给双手一点时间，完成一件小小的作品。", "创作表达", 40, "spark", 1, "件", cycle = "weekly"),
Seed("写一个故事片段", "从一个人、一件事或一句话开始。", "创作表达", 20, "pen", 200, "字"),
Seed("整理作品集", "选出能代表此刻自己的作品。", "创作表达", 30, "camera", 1, "次", cycle = "weekly"),

Seed("联系一位老朋友", "分享近况，不必等到一个特别的日子。", "关系陪伴", 10, "heart", 1, "次", cycle = "weekly"),
Seed("和家人一起吃饭", "留一顿饭的时间，认真聊聊彼此。", "关系陪伴", 30, "coffee", 1, "次", cycle = "weekly"),
Seed("写一张感谢卡", "把你记得的小事，写给值得感谢的人。", "关系陪伴", 15, "pen", 1, "张", cycle = "weekly"),
Seed("表达一次欣赏", "说出具体的好，而不只是一句客套。", "关系陪伴", 2, "heart", 1, "次"),
Seed("约一次共同运动", "和同伴约好适合双方的轻松节奏。", "关系陪伴", 30, "move", 1, "次", cycle = "weekly"),
Seed("分享一张近照", "让在意你的人，看看最近的生活。", "关系陪伴", 3, "camera", 1, "次", cycle = "weekly"),
Seed("参加一次线下活动", "选真正感兴趣的主题，认识不同的视角。", "关系陪伴", 60, "heart", 1, "次", cycle = "weekly"),
Seed("给相处留点耐心", "回应之前停一停，先听完对方的话。", "关系陪伴", 2, "leaf", 1, "次"),

Seed("安排无屏幕时段", "让眼睛和注意力都歇一会儿。", "日常探索", 20, "moon", 20, "分钟"),
Seed("试做一道新菜", "选一个不太复杂的食谱，享受尝试。", "日常探索", 40, "coffee", 1, "道", cycle = "weekly"),
Seed("逛一次图书馆", "沿着书架慢慢走，让好奇心带路。", "日常探索", 40, "book", 1, "次", cycle = "weekly"),
Seed("记录身边的声音", "听一会儿雨、风或城市醒来的声音。", "日常探索", 3, "music", 1, "条"),
Seed("看一场日落", "在安全的位置，留住天色变化的几分钟。", "日常探索", 20, "sun", 1, "次", cycle = "weekly"),
Seed("做一次小额储蓄", "按自己的预算，为未来留下一点余地。", "日常探索", 5, "spark", 1, "次", cycle = "weekly"),
Seed("尝试数字整理", "清掉不再需要的订阅，让屏幕清爽一点。", "日常探索", 15, "code", 1, "次", cycle = "weekly"),
Seed("记录本周收获", "写下三件有进展的小事，大小都算数。", "日常探索", 10, "pen", 3, "条", cycle = "weekly")
)
