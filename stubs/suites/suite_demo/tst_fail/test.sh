# Sample testcase: fails.
echo "PASS|Comparison|2 + 2 = 4"
echo "FAIL|Comparison|2 + 2 <> 5 & more"
