# 命令行模式：standard(标准版) / simple(简化版)
MODE = standard
